/*
 * Two pet species, each with a display label.
 */
package com.lornera.petmemo.data

enum class FeedSpecies(val label: String) {
    CAT("猫咪"),
    DOG("狗狗");

    companion object {
        /**
         * Any text other than a case-insensitive "DOG" yields CAT.
         */
        fun fromName(raw: String): FeedSpecies = if (raw.equals("DOG", ignoreCase = true)) DOG else CAT
    }
}
