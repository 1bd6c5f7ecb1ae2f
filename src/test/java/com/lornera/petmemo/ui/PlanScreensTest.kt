/*
 * Walks the three plan screens under Robolectric: the feed plan wizard, the food transition screen
 * and the ingredient lab. Each test fills fields and clicks as a user would, then checks
 * FeedPlanStore or the screen's own texts. The wizard test also checks that its preview matches
 * PetNutritionPlanner for the saved pet. assertLabelled enforces the form rule that each listed
 * field has its label as the sibling directly before it.
 */
package com.lornera.petmemo.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.lornera.petmemo.R
import com.lornera.petmemo.domain.PetNutritionPlanner
import com.lornera.petmemo.ui.feed.FeedPlanWizardActivity
import com.lornera.petmemo.ui.feed.FoodTransitionActivity
import com.lornera.petmemo.ui.feed.IngredientLabActivity
import com.lornera.petmemo.util.FeedPlanStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlanScreensTest {

    /** Each prefilled field sits under a visible label that reads as its hint. */
    private fun assertLabelled(screen: Activity, vararg ids: Int) = ids.forEach { id ->
        val field = screen.findViewById<EditText>(id)
        val parent = field.parent as ViewGroup
        // If the field is its parent's first child, the index is -1, getChildAt returns null, and
        // the check below fails.
        val label = parent.getChildAt(parent.indexOfChild(field) - 1)
        assertTrue(label is TextView && label !is EditText && label.visibility == View.VISIBLE)
        // The hint and the label must match word for word.
        assertEquals(field.hint.toString(), (label as TextView).text.toString())
    }

    @Test
    fun wizardRejectsAMissingNameThenSavesANewPetAndSelectsIt() {
        val wizard = Robolectric.buildActivity(FeedPlanWizardActivity::class.java).setup().get()
        val next = wizard.findViewById<TextView>(R.id.btn_next)
        assertLabelled(wizard, R.id.et_pet_name, R.id.et_pet_breed, R.id.et_pet_weight, R.id.et_pet_age)
        assertLabelled(wizard, R.id.et_dry_kcal, R.id.et_wet_kcal, R.id.et_dry_price, R.id.et_wet_price)
        next.performClick()
        // With no name entered, Next shows the input error toast and the wizard stays on step 1.
        assertEquals(wizard.getString(R.string.wizard_error_input), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, wizard.findViewById<View>(R.id.step_1_container).visibility)

        wizard.findViewById<EditText>(R.id.et_pet_name).setText("团子")
        wizard.findViewById<EditText>(R.id.et_pet_weight).setText("12")
        wizard.findViewById<View>(R.id.chip_species_dog).performClick()
        wizard.findViewById<View>(R.id.chip_meals_2).performClick()
        // Two clicks pass the remaining steps, after which the button reads as save; the third
        // click saves the pet and finishes the wizard.
        next.performClick()
        next.performClick()
        assertEquals(wizard.getString(R.string.wizard_save), next.text.toString())
        // The preview is read before saving and then compared with a plan computed from the stored
        // pet, so the preview must use the same inputs as the saved profile.
        val preview = wizard.findViewById<TextView>(R.id.tv_preview_rer_mer).text.toString()
        next.performClick()

        val saved = FeedPlanStore.getSelectedPet()!!
        assertEquals(listOf("团子", "DOG", 2, 12.0), listOf(saved.name, saved.species, saved.mealsPerDay, saved.weightKg))
        val plan = PetNutritionPlanner.calcDailyPlan(saved)
        assertEquals(wizard.getString(R.string.feed_rer_mer_fmt, plan.rerKcal, plan.merKcal), preview)
        assertTrue(wizard.isFinishing)
    }

    @Test
    fun transitionRecordsFeedbackAndSavesA14DayPlan() {
        // Seeding first gives a selected pet with a 7-day plan, which the screen shows as seven
        // rows.
        FeedPlanStore.ensureStarterSeeded()
        val petId = FeedPlanStore.getSelectedPetId()
        val screen = Robolectric.buildActivity(FoodTransitionActivity::class.java).setup().get()
        assertLabelled(screen, R.id.et_old_food, R.id.et_new_food, R.id.et_daily_grams)
        val rows = screen.findViewById<LinearLayout>(R.id.ll_schedule_rows)
        assertEquals(7, rows.childCount)
        val before = FeedPlanStore.getTransitionLogs(petId).size

        screen.findViewById<View>(R.id.chip_stool_soft).performClick()
        screen.findViewById<View>(R.id.btn_record_today).performClick()
        // The newest log comes first in the list.
        val log = FeedPlanStore.getTransitionLogs(petId).first()
        assertEquals(before + 1, FeedPlanStore.getTransitionLogs(petId).size)
        assertEquals(listOf(3, "SOFT"), listOf(log.dayIndex, log.stool))
        // The log is filed under day 3, and a soft stool keeps the plan on day 3 rather than
        // advancing it.
        assertEquals(3, FeedPlanStore.getTransitionPlan(petId)!!.currentDayIndex)

        val grams = screen.findViewById<EditText>(R.id.et_daily_grams)
        grams.setText("")
        screen.findViewById<View>(R.id.btn_save_plan).performClick()
        // An empty gram field is refused with a toast naming the 20 to 1500 g range, and the
        // stored plan keeps its 7 days.
        assertEquals("请输入合理的每日主粮克重（20~1500g）", ShadowToast.getTextOfLatestToast())
        assertEquals(7, FeedPlanStore.getTransitionPlan(petId)!!.totalDays)

        grams.setText("100")
        screen.findViewById<EditText>(R.id.et_new_food).setText("三文鱼粮")
        screen.findViewById<View>(R.id.chip_days_14).performClick()
        screen.findViewById<View>(R.id.btn_save_plan).performClick()
        val plan = FeedPlanStore.getTransitionPlan(petId)!!
        assertEquals(listOf(14, 100, "三文鱼粮"), listOf(plan.totalDays, plan.dailyTotalGrams, plan.newFoodName))
        // Saving rebuilds the schedule in place, so the same rows container now holds 14 rows.
        assertEquals(14, rows.childCount)
    }

    @Test
    fun labSearchesByNameAndSafetyAndComparesTwoFoods() {
        val lab = Robolectric.buildActivity(IngredientLabActivity::class.java).setup().get()
        val count = lab.findViewById<TextView>(R.id.tv_ingredient_count)
        lab.findViewById<EditText>(R.id.et_search).setText("巧克力")
        // Setting the text alone updates the count, so the list reacts as the text changes.
        // Chocolate matches one entry, and the safe filter then drops it.
        assertTrue(count.text.startsWith("共匹配 1 种"))
        assertEquals(1, lab.findViewById<LinearLayout>(R.id.ll_ingredient_list).childCount)
        lab.findViewById<View>(R.id.filter_safe).performClick()
        assertTrue(count.text.startsWith("共匹配 0 种"))

        assertLabelled(lab, R.id.et_a_name, R.id.et_a_protein, R.id.et_a_fat, R.id.et_a_moisture, R.id.et_a_ash, R.id.et_a_fiber, R.id.et_a_price)
        assertLabelled(lab, R.id.et_b_name, R.id.et_b_protein, R.id.et_b_fat, R.id.et_b_moisture, R.id.et_b_ash, R.id.et_b_fiber, R.id.et_b_price)
        val winner = lab.findViewById<TextView>(R.id.tv_pk_winner)
        // With the prefilled values, food A wins. Raising B to these numbers turns the comparison
        // into a tie, and the highlight then names B.
        assertTrue(winner.text.contains("全价烘焙鲜肉粮 A"))
        mapOf(R.id.et_b_protein to "42", R.id.et_b_fat to "18", R.id.et_b_ash to "8", R.id.et_b_fiber to "3")
            .forEach { (id, value) -> lab.findViewById<EditText>(id).setText(value) }
        lab.findViewById<View>(R.id.btn_run_pk).performClick()
        assertTrue(winner.text.contains("打平"))
        assertTrue(lab.findViewById<TextView>(R.id.tv_pk_highlight).text.contains("经典膨化全价粮 B"))
    }
}
