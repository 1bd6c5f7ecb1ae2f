/*
 * Turns a pet profile into a daily feeding plan and scores a day's meal logs against that plan.
 * calcDailyPlan takes resting energy from calcRer and scales it by a life-stage factor for the
 * species. It then reserves a treat allowance and splits the rest between wet and dry food.
 * Finally it turns those kcal into grams, water, cost and per-meal portions. todayProgress needs a
 * plan from calcDailyPlan, and no state is kept between calls.
 */
package com.lornera.petmemo.domain

import com.lornera.petmemo.data.FeedMealLog
import com.lornera.petmemo.data.FeedPetProfile
import com.lornera.petmemo.data.FeedSpecies
import com.lornera.petmemo.data.LifeStage
import kotlin.math.pow
import kotlin.math.roundToInt

object PetNutritionPlanner {

    data class DailyNutritionPlan(
        val rerKcal: Int,
        val merKcal: Int,
        val dryKcal: Int,
        val wetKcal: Int,
        val treatMaxKcal: Int,
        val dryGrams: Int,
        val wetGrams: Int,
        val waterMl: Int,
        val dailyCostYuan: Double,
        val perMealDryGrams: Int,
        val perMealWetGrams: Int
    )

    data class TodayFeedSummary(
        val fedDryGrams: Int,
        val fedWetGrams: Int,
        val targetDryGrams: Int,
        val targetWetGrams: Int,
        val completedMeals: Int,
        val progressPercent: Int
    )

    // Resting energy requirement: 70 * weight^0.75, weight clamped to 0.4..90 kg.
    fun calcRer(weightKg: Double): Double {
        /**
         * For 10 kg, 10^0.75 is about 5.62, giving roughly 394 kcal.
         */
        val w = weightKg.coerceIn(0.4, 90.0)
        return 70.0 * w.pow(0.75)
    }

    fun calcDailyPlan(pet: FeedPetProfile): DailyNutritionPlan {
        val species = FeedSpecies.fromName(pet.species)
        val stage = LifeStage.fromName(pet.stage)

        val rer = calcRer(pet.weightKg)
        // Maintenance energy is the resting figure times the factor the life stage gives for the
        // species.
        val mer = rer * stage.factorFor(species)
        // Treats get 8% of the daily energy, at least 10 kcal; the rest goes to staple food.
        val treatMax = (mer * 0.08).roundToInt().coerceAtLeast(10)
        // Staple energy never drops below 40 kcal, even when treats take most of a small pet's
        // budget.
        val stapleKcal = (mer - treatMax).coerceAtLeast(40.0)

        val wetRatio = pet.wetRatioPercent.coerceIn(0, 70)
        // The wet share is capped at 70%, so with 400 staple kcal and 30%, wet gets 120 kcal and
        // dry 280.
        val wetKcal = (wetRatio / 100.0 * stapleKcal).roundToInt()
        val dryKcal = (stapleKcal - wetKcal).roundToInt().coerceAtLeast(10)

        val dryDen = pet.dryKcalPer100g.coerceIn(220, 520).toDouble()
        val wetDen = pet.wetKcalPer100g.coerceIn(50, 220).toDouble()
        // Densities are clamped first, so 280 kcal at 350 kcal per 100 g becomes 80 g.
        val dryGrams = (dryKcal / dryDen * 100.0).roundToInt().coerceAtLeast(10)
        val wetGrams = if (wetKcal > 0) (wetKcal / wetDen * 100.0).roundToInt() else 0

        // Cats get 55 ml per kg and other species 60, so a 4 kg cat gets 220 ml.
        val waterMl = if (species == FeedSpecies.CAT) {
            (pet.weightKg.coerceIn(0.4, 90.0) * 55.0).roundToInt()
        } else {
            (pet.weightKg.coerceIn(0.4, 90.0) * 60.0).roundToInt()
        }

        val dryCost = dryGrams / 1000.0 * pet.dryPricePerKg.coerceAtLeast(10.0)
        val wetCost = wetGrams / 100.0 * pet.wetPricePer100g.coerceAtLeast(1.0)
        // Rounded to one decimal place.
        val dailyCost = ((dryCost + wetCost) * 10.0).roundToInt() / 10.0

        // Meal count is clamped to 2..4 before splitting, and each dry portion is at least 5 g.
        val meals = pet.mealsPerDay.coerceIn(2, 4)
        return DailyNutritionPlan(
            rerKcal = rer.roundToInt(),
            merKcal = mer.roundToInt(),
            dryKcal = dryKcal,
            wetKcal = wetKcal,
            treatMaxKcal = treatMax,
            dryGrams = dryGrams,
            wetGrams = wetGrams,
            waterMl = waterMl,
            dailyCostYuan = dailyCost,
            perMealDryGrams = (dryGrams / meals.toFloat()).roundToInt().coerceAtLeast(5),
            perMealWetGrams = if (wetGrams > 0) (wetGrams / meals.toFloat()).roundToInt() else 0
        )
    }

    fun estimateDaysRemaining(remainGrams: Double, dailyGrams: Double): Int {
        // Whole days only: 950 g at 100 g a day gives 9.
        if (remainGrams <= 0.0 || dailyGrams <= 0.0) return 0
        return (remainGrams / dailyGrams).toInt().coerceAtLeast(0)
    }

    fun todayProgress(
        plan: DailyNutritionPlan,
        todayLogs: List<FeedMealLog>
    ): TodayFeedSummary {
        // actualGrams counts as dry food, and negative entries count as zero.
        val fedDry = todayLogs.sumOf { it.actualGrams.coerceAtLeast(0) }
        val fedWet = todayLogs.sumOf { it.wetGrams.coerceAtLeast(0) }
        // Progress is measured against the dry food target only.
        val progress = if (plan.dryGrams > 0) {
            ((fedDry * 100f) / plan.dryGrams).roundToInt().coerceIn(0, 100)
        } else {
            0
        }
        // completedMeals is the log count, whatever grams each log holds.
        return TodayFeedSummary(
            fedDryGrams = fedDry,
            fedWetGrams = fedWet,
            targetDryGrams = plan.dryGrams,
            targetWetGrams = plan.wetGrams,
            completedMeals = todayLogs.size,
            progressPercent = progress
        )
    }
}
