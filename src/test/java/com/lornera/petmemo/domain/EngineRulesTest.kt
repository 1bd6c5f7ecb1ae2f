/*
 * Pins the pure domain engines to exact numbers with plain JUnit. It covers the daily nutrition
 * plan and the days-remaining estimate, the food-transition schedule and feedback rules, and
 * dry-matter scoring, food comparison and ingredient search. Small helpers build the inputs with
 * fixed ids and names, so only the values under test vary. No Android runtime is involved, so
 * these tests run without Robolectric.
 */
package com.lornera.petmemo.domain

import com.lornera.petmemo.data.AppetiteLevel
import com.lornera.petmemo.data.DryMatterInput
import com.lornera.petmemo.data.FeedPetProfile
import com.lornera.petmemo.data.FeedSpecies
import com.lornera.petmemo.data.FoodTransitionPlan
import com.lornera.petmemo.data.IngredientSafety
import com.lornera.petmemo.data.StoolQuality
import com.lornera.petmemo.domain.FoodTransitionEngine.TransitionAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EngineRulesTest {

    /**
     * Defaults are 3 meals, a dry density of 380 kcal and a wet share of 25. The other positional
     * fields stay fixed across all calls.
     */
    private fun cat(weight: Double, stage: String, meals: Int = 3, dryKcal: Int = 380, wet: Int = 25) =
        FeedPetProfile("p", "Mimi", "CAT", "", weight, 24, stage, meals, dryKcal, wet)

    @Test
    fun dailyPlanSplitsEnergyAndFloorsTinyPets() {
        val plan = PetNutritionPlanner.calcDailyPlan(cat(4.0, "ADULT_NEUTERED"))
        assertEquals(198, plan.rerKcal)
        // The parts add up: wet 55 plus dry 164 gives 219, and adding the 19 kcal treat allowance
        // gives the 238 kcal MER.
        assertEquals(238, plan.merKcal)
        assertEquals(19, plan.treatMaxKcal)
        assertEquals(55 to 164, plan.wetKcal to plan.dryKcal)
        assertEquals(43 to 58, plan.dryGrams to plan.wetGrams)
        assertEquals(220, plan.waterMl)
        assertEquals(9.7, plan.dailyCostYuan, 0.001)
        // Per-meal grams are the daily grams over three meals, rounded: 43 / 3 ≈ 14 and 58 / 3 ≈
        // 19.
        assertEquals(14 to 19, plan.perMealDryGrams to plan.perMealWetGrams)

        // Weight, wet share, meals and density clamp; treat, staple, dry grams and portion floors hold.
        val tiny = PetNutritionPlanner.calcDailyPlan(cat(0.1, "WEIGHT_LOSS", meals = 9, dryKcal = 1000, wet = 100))
        assertEquals(35, tiny.rerKcal)
        assertEquals(10, tiny.treatMaxKcal)
        assertEquals(28 to 12, tiny.wetKcal to tiny.dryKcal)
        assertEquals(10, tiny.dryGrams)
        assertEquals(5, tiny.perMealDryGrams)
        assertEquals(22, tiny.waterMl)

        // 950 / 100 = 9.5 comes back as 9, so partial days are dropped. Zero stock or zero daily
        // use gives 0 instead of dividing by zero.
        assertEquals(9, PetNutritionPlanner.estimateDaysRemaining(950.0, 100.0))
        assertEquals(0, PetNutritionPlanner.estimateDaysRemaining(0.0, 100.0))
        assertEquals(0, PetNutritionPlanner.estimateDaysRemaining(100.0, 0.0))
    }

    private fun transition(days: Int, grams: Int) =
        FoodTransitionPlan("t", "p", "old", "new", days, grams, 1, 0L)

    @Test
    fun scheduleFollowsCurveAndKeepsDailyTotal() {
        val week = FoodTransitionEngine.buildSchedule(transition(7, 250))
        assertEquals(7, week.size)
        // Day 3 of a 7-day plan at 250 g: 45% new is 112.5, rounded to 113, and old food gets the
        // remaining 137, so the day still sums to 250.
        assertEquals(listOf(45, 113, 137), week[2].let { listOf(it.newRatioPct, it.newGrams, it.oldGrams) })
        assertTrue(week.all { it.newGrams + it.oldGrams == 250 })
        assertEquals(250 to 0, week.last().newGrams to week.last().oldGrams)
        // The seven days fall into four phase labels, in runs of 1, 3, 2 and 1 days.
        assertEquals(listOf("初探适应", "半半混合", "半半混合", "半半混合", "主力过渡", "主力过渡", "完成切换"), week.map { it.phaseLabel })

        val fortnight = FoodTransitionEngine.buildSchedule(transition(14, 0))
        assertEquals(14, fortnight.size)
        assertEquals(10, fortnight.first().newRatioPct)
        // A daily total of 0 g comes out as 20 g (2 + 18), split 10% new on day one of a 14-day
        // plan.
        assertEquals(2 to 18, fortnight.first().newGrams to fortnight.first().oldGrams)
    }

    @Test
    fun feedbackRollsBackHoldsOrAdvancesWithinTheCurve() {
        val loose = FoodTransitionEngine.evaluateFeedback(3, 7, StoolQuality.LOOSE, AppetiteLevel.PICKY)
        // Loose stool on day 3 rolls back to day 2. On day 1, even a refused meal leaves the index
        // at 1 rather than 0.
        assertEquals(TransitionAction.ROLLBACK_OBSERVE to 2, loose.action to loose.nextDayIndex)
        assertEquals(1, FoodTransitionEngine.evaluateFeedback(1, 7, StoolQuality.NORMAL, AppetiteLevel.REFUSED).nextDayIndex)

        val soft = FoodTransitionEngine.evaluateFeedback(3, 7, StoolQuality.SOFT, AppetiteLevel.GREAT)
        // Soft stool holds the current day, even when appetite is great.
        assertEquals(TransitionAction.HOLD_ONE_DAY to 3, soft.action to soft.nextDayIndex)

        val good = FoodTransitionEngine.evaluateFeedback(13, 14, StoolQuality.NORMAL, AppetiteLevel.GREAT)
        assertEquals(TransitionAction.ADVANCE to 14, good.action to good.nextDayIndex)
        val pastEnd = FoodTransitionEngine.evaluateFeedback(9, 7, StoolQuality.NORMAL, AppetiteLevel.NORMAL)
        // A day index beyond the plan length is capped at the last day, and the message reports
        // the switch as complete.
        assertEquals(7, pastEnd.nextDayIndex)
        assertTrue(pastEnd.message.contains("完成全部换粮"))
    }

    private fun food(name: String, protein: Double, fat: Double, moisture: Double, ash: Double, fiber: Double, price: Double) =
        DryMatterInput(name, protein, fat, moisture, ash, fiber, price)

    @Test
    fun dryMatterScoresVerdictsAndComparison() {
        val top = IngredientLabEngine.calculateDryMatter(food("A", 36.0, 18.0, 10.0, 7.2, 3.6, 120.0))
        // 10% moisture leaves a dry factor of 90%: 36 / 0.9 = 40 protein, 18 / 0.9 = 20 fat and
        // 7.2 / 0.9 = 8 ash. Carbohydrate is what remains after fiber's 4: 100 − 40 − 20 − 8 − 4 =
        // 28.
        assertEquals(listOf(40.0, 20.0, 28.0, 8.0), listOf(top.dmProtein, top.dmFat, top.dmCarb, top.dmAsh))
        assertEquals(95, top.qualityScore)
        assertEquals(33.3, top.costPer100gProtein, 0.001)
        assertEquals("高蛋白低碳水优选梯队", top.verdict)

        val mid = IngredientLabEngine.calculateDryMatter(food("B", 34.0, 20.0, 0.0, 8.0, 4.0, 100.0))
        assertEquals(75 to "营养均衡，适合日常稳定喂养", mid.qualityScore to mid.verdict)

        // Moisture clamps at 92, so the dry factor is 8 and nothing divides by zero.
        val soaked = IngredientLabEngine.calculateDryMatter(food(" ", 1.0, 0.5, 150.0, 0.0, 0.0, 0.0))
        // With the dry factor at 8%, 1 / 0.08 = 12.5 and 0.5 / 0.08 = 6.25, which is reported as
        // 6.3.
        assertEquals(12.5 to 6.3, soaked.dmProtein to soaked.dmFat)
        assertEquals(35, soaked.qualityScore)
        // A blank brand name falls back to a default label.
        assertEquals("未命名主粮", soaked.brandName)

        val tie = IngredientLabEngine.compareTwoFoods(food("X", 34.0, 20.0, 0.0, 8.0, 4.0, 100.0), food("Y", 34.0, 20.0, 0.0, 8.0, 4.0, 100.0))
        // Identical foods tie, and the highlight line still names the first food.
        assertTrue(tie.winnerLabel.contains("打平"))
        assertTrue(tie.highlightLine.contains("X"))
        val win = IngredientLabEngine.compareTwoFoods(food("X", 34.0, 20.0, 0.0, 8.0, 4.0, 100.0), food("Y", 36.0, 18.0, 10.0, 7.2, 3.6, 300.0))
        // Y wins even though its price is three times X's.
        assertTrue(win.winnerLabel.contains("Y"))
        assertTrue(win.highlightLine.contains("X"))
    }

    @Test
    fun searchMatchesTextAndSafetyPerSpecies() {
        // A blank query returns the whole catalog. The id written in capitals matches nothing.
        assertEquals(IngredientLabEngine.CATALOG.size, IngredientLabEngine.search("  ").size)
        assertEquals(listOf("broccoli"), IngredientLabEngine.search("西兰花").map { it.id })
        assertTrue(IngredientLabEngine.search("BROCCOLI").isEmpty())
        // Safety depends on species: broccoli matches CAUTION when no species is given, but for
        // DOG it matches SAFE and not CAUTION.
        assertTrue(IngredientLabEngine.search("西兰花", IngredientSafety.CAUTION).isNotEmpty())
        assertTrue(IngredientLabEngine.search("西兰花", IngredientSafety.CAUTION, FeedSpecies.DOG).isEmpty())
        assertTrue(IngredientLabEngine.search("西兰花", IngredientSafety.SAFE, FeedSpecies.DOG).isNotEmpty())
    }
}
