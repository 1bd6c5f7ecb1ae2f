/*
 * Plan for moving one pet from old to new food over totalDays, tracking the current day.
 */
package com.lornera.petmemo.data

data class FoodTransitionPlan(
    val id: String,
    val petId: String,
    val oldFoodName: String,
    val newFoodName: String,
    val totalDays: Int,
    val dailyTotalGrams: Int,
    val currentDayIndex: Int,
    val updatedAtMs: Long,
    val isDemo: Boolean = false,
    val synced: Boolean = false,
)
