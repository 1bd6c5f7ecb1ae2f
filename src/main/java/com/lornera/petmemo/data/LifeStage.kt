/*
 * Lists pet life stages, each with a display label and separate energy multipliers for cats and
 * dogs; factorFor picks a multiplier by species, and fromName restores a stage from its stored
 * name.
 */
package com.lornera.petmemo.data

enum class LifeStage(val label: String, val catFactor: Double, val dogFactor: Double) {
    KITTEN_PUPPY("\u5e7c\u5e74\u6210\u957f\u671f", 2.0, 2.2),
    ADULT_NEUTERED("\u6210\u5e74\u5df2\u7edd\u80b2", 1.2, 1.5),
    ADULT_INTACT("\u6210\u5e74\u672a\u7edd\u80b2", 1.4, 1.8),
    WEIGHT_LOSS("\u79d1\u5b66\u51cf\u91cd\u671f", 0.9, 1.1),
    SENIOR("\u8001\u5e74\u517b\u62a4\u671f", 1.1, 1.3);

    fun factorFor(species: FeedSpecies): Double {
        // Any species other than CAT gets the dog factor, e.g. SENIOR gives 1.1 for a cat and 1.3
        // otherwise.
        return if (species == FeedSpecies.CAT) catFactor else dogFactor
    }

    companion object {
        val ALL: List<LifeStage> = listOf(
            KITTEN_PUPPY,
            ADULT_NEUTERED,
            ADULT_INTACT,
            WEIGHT_LOSS,
            SENIOR
        )

        fun fromName(raw: String): LifeStage {
            // Unknown or empty names fall back to ADULT_NEUTERED instead of throwing.
            return ALL.firstOrNull { it.name == raw } ?: ADULT_NEUTERED
        }
    }
}
