/*
 * Checks MainActivity's tab host and its feed tab under Robolectric. Tabs are fragments found by
 * tag; switching shows one fragment and hides the other, and the selected tab survives recreation.
 * The feed tab is driven through its meal sheet, whose save writes a meal log, takes grams off the
 * pet's linked pantry item and fills in a receipt id a moment later. It is also driven through the
 * controls that start the wizard, transition and lab screens.
 */
package com.lornera.petmemo.ui

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lornera.petmemo.R
import com.lornera.petmemo.ui.feed.FeedPlanWizardActivity
import com.lornera.petmemo.ui.feed.FoodTransitionActivity
import com.lornera.petmemo.ui.feed.IngredientLabActivity
import com.lornera.petmemo.ui.main.MainActivity
import com.lornera.petmemo.util.BudgetStore
import com.lornera.petmemo.util.FeedPlanStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainTabsAndFeedTest {

    /**
     * idleFor with zero seconds runs only tasks that are already due. A positive count also runs
     * delayed tasks that fall within that time.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun tabsSwitchAndTheSelectedTabSurvivesRecreation() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        var main = controller.get()
        val fm = main.supportFragmentManager
        assertTrue(fm.findFragmentByTag("tag_feed")!!.isVisible)
        assertTrue(main.findViewById<View>(R.id.tab_feed).isSelected)

        main.findViewById<View>(R.id.tab_mine).performClick()
        idle()
        assertTrue(fm.findFragmentByTag("tag_mine")!!.isVisible)
        assertFalse(fm.findFragmentByTag("tag_feed")!!.isVisible)
        assertTrue(main.findViewById<View>(R.id.tab_mine).isSelected)

        // recreate() destroys the activity and builds a new one from saved state, so the activity
        // and its fragment manager must be fetched again.
        controller.recreate()
        idle()
        main = controller.get()
        assertTrue(main.supportFragmentManager.findFragmentByTag("tag_mine")!!.isVisible)
        assertFalse(main.supportFragmentManager.findFragmentByTag("tag_feed")!!.isVisible)
        assertTrue(main.findViewById<View>(R.id.tab_mine).isSelected)
        assertFalse(main.findViewById<View>(R.id.tab_feed).isSelected)

        main.findViewById<View>(R.id.tab_pantry).performClick()
        idle()
        assertTrue(main.supportFragmentManager.findFragmentByTag("tag_pantry")!!.isVisible)

        main.findViewById<View>(R.id.tab_mine).performClick()
        idle()
        main.findViewById<View>(R.id.btn_clear_demo).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        main.findViewById<View>(R.id.tab_feed).performClick()
        idle()
        assertEquals("添加你的第一只毛孩", main.findViewById<TextView>(R.id.tv_hero_pet_title).text.toString())
        assertEquals("还没有换粮计划，点此开始", main.findViewById<TextView>(R.id.tv_bento_transition_sub).text.toString())
    }

    @Test
    fun feedTabRecordsAMealThroughTheSheetDeductsThePantryAndShowsTheReceipt() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val pet = FeedPlanStore.getSelectedPet()!!
        assertTrue(main.findViewById<TextView>(R.id.tv_hero_pet_title).text.contains(pet.name))
        // Child 1 of the slot list is the lunch row, and that row's child 1 is the control that
        // opens the meal sheet.
        val lunchRow = main.findViewById<LinearLayout>(R.id.ll_meal_slots).getChildAt(1) as ViewGroup
        lunchRow.getChildAt(1).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        val dry = sheet.findViewById<EditText>(R.id.et_meal_dry_grams)

        dry.setText("")
        sheet.findViewById<View>(R.id.btn_save_meal).performClick()
        // A blank dry-gram field is rejected with a toast; the sheet stays open and no lunch log
        // is written.
        assertEquals("请填写有效干粮克重", ShadowToast.getTextOfLatestToast())
        assertTrue(sheet.isShowing)
        assertTrue(FeedPlanStore.getTodayMealLogs(pet.id).none { it.slot == "LUNCH" })

        dry.setText("25")
        sheet.findViewById<EditText>(R.id.et_meal_wet_grams).setText("30")
        sheet.findViewById<EditText>(R.id.et_meal_note).setText("加了南瓜泥")
        sheet.findViewById<View>(R.id.chip_sheet_picky).performClick()
        sheet.findViewById<View>(R.id.btn_save_meal).performClick()
        assertFalse(sheet.isShowing)

        val log = FeedPlanStore.getTodayMealLogs(pet.id).single { it.slot == "LUNCH" }
        assertEquals(listOf(25, 30, "PICKY", "加了南瓜泥"), listOf(log.actualGrams, log.wetGrams, log.appetite, log.note))
        // After the save, the pantry item linked to the pet must hold 1975, and the receipt id is
        // still blank.
        assertEquals(1975.0, BudgetStore.getInventory().single { it.id == pet.linkedInventoryId }.packageAmount, 0.0)
        assertTrue(log.syncReceiptId.isNullOrBlank())

        // The receipt is filled in by a delayed task, so one second of looper time must pass
        // before it appears. It then carries the FED- prefix in both the log and the timeline.
        idle(1)
        val receipt = FeedPlanStore.getTodayMealLogs(pet.id).single { it.slot == "LUNCH" }.syncReceiptId
        assertTrue(receipt.startsWith("FED-"))
        assertTrue(texts(main.findViewById(R.id.ll_recent_timeline)).contains("加了南瓜泥 · 回执 $receipt"))
        assertTrue(texts(main.findViewById(R.id.ll_meal_slots)).contains("已喂干粮 25g + 湿粮 30g"))
    }

    @Test
    fun feedTabOpensTheWizardTransitionLabAndGuideSheet() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // Each click records one started activity, which is read back at once, so the three
        // results stay in click order.
        val opened = listOf(R.id.btn_adjust_plan, R.id.card_bento_transition, R.id.card_bento_lab).map {
            main.findViewById<View>(it).performClick()
            shadowOf(main).nextStartedActivity.component!!.className
        }
        assertEquals(listOf(FeedPlanWizardActivity::class.java.name, FoodTransitionActivity::class.java.name,
            IngredientLabActivity::class.java.name), opened)

        main.findViewById<ViewGroup>(R.id.ll_guide_list).getChildAt(0).performClick()
        idle()
        // A guide entry is shown as a fragment tagged article_sheet.
        assertNotNull(main.supportFragmentManager.findFragmentByTag("article_sheet"))
    }
}
