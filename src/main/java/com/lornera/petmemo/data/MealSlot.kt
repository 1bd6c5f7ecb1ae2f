/*
 * Defines meal slots with labels and default "HH:mm" times, and turns a meals-per-day count into
 * an ordered slot list.
 */
package com.lornera.petmemo.data

enum class MealSlot(val label: String, val defaultTime: String) {
    BREAKFAST("\u65e9\u9910", "08:00"),
    LUNCH("\u5348\u9910", "13:00"),
    DINNER("\u665a\u9910", "19:00"),
    SNACK("\u52a0\u9910", "21:30");

    companion object {
        fun slotsForMealsPerDay(count: Int): List<MealSlot> {
            // Counts are clamped to 2..4, so 0 or 1 yields two slots and 7 yields all four.
            return when (count.coerceIn(2, 4)) {
                2 -> listOf(BREAKFAST, DINNER)
                3 -> listOf(BREAKFAST, LUNCH, DINNER)
                else -> listOf(BREAKFAST, LUNCH, DINNER, SNACK)
            }
        }

        fun fromName(raw: String): MealSlot {
            // Unrecognized names fall back to BREAKFAST.
            return values().firstOrNull { it.name == raw } ?: BREAKFAST
        }
    }
}
