/*
 * Immutable feeding profile for one pet, holding body data plus meal count, dry and wet food
 * energy, wet share and prices.
 */
package com.lornera.petmemo.data

data class FeedPetProfile(
    val id: String,
    val name: String,
    val species: String,
    val breed: String,
    val weightKg: Double,
    val ageMonths: Int,
    val stage: String,
    val mealsPerDay: Int = 3,
    val dryKcalPer100g: Int = 380,
    val wetRatioPercent: Int = 25,
    val wetKcalPer100g: Int = 95,
    val dryPricePerKg: Double = 90.0,
    val wetPricePer100g: Double = 10.0,
    val linkedInventoryId: String = "",
    val isDemo: Boolean = false,
    val autoDeducted: Boolean = false,
)
