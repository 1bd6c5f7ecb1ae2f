/*
 * Exercises the pantry and mine tabs of MainActivity under Robolectric by clicking real views and
 * filling in their dialogs. It then checks both the rebuilt lists and what BudgetStore holds. Each
 * test opens a fresh MainActivity on one tab. The dialog helpers take the most recently shown
 * dialog, press its positive button and idle the main looper, so posted refreshes run before the
 * assertions. Texts are matched through texts(), which joins adjacent TextViews with line breaks,
 * so a pattern containing a line break checks two views in a row.
 */
package com.lornera.petmemo.ui

import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lornera.petmemo.R
import com.lornera.petmemo.data.BudgetCategory
import com.lornera.petmemo.ui.budget.BudgetUi
import com.lornera.petmemo.ui.main.MainActivity
import com.lornera.petmemo.util.BudgetStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LedgerTabsTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Depth-first search for the first EditText, used where the dialog's field is not looked up by
     * id.
     */
    private fun firstEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { firstEditText(view.getChildAt(it)) }
        else -> null
    }

    /**
     * Always returns the most recently shown dialog, so each call must come after the click that
     * opens it.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    private fun confirm(dialog: Dialog) {
        (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun openTab(tabId: Int): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(tabId).performClick()
        idle()
        return main
    }

    @Test
    fun pantryTabAddsAnItemAndBuysThenUndoesAShoppingItem() {
        val main = openTab(R.id.tab_pantry)
        val inventory = main.findViewById<ViewGroup>(R.id.ll_inventory_list)
        // The starter data already holds this item before anything is added.
        assertTrue(texts(inventory).contains("全价烘焙无谷猫粮"))

        main.findViewById<View>(R.id.btn_add_inventory).performClick()
        val add = dialog()
        add.findViewById<EditText>(R.id.et_inv_name).setText("冻干鸡胸")
        add.findViewById<EditText>(R.id.et_inv_pkg).setText("500")
        add.findViewById<EditText>(R.id.et_inv_daily).setText("50")
        confirm(add)
        // A 500 g package at 50 g a day shows as about 10 days left, and the new item appears
        // first in the list.
        assertTrue(texts(inventory.getChildAt(0)).contains("冻干鸡胸 · 克\n剩余约 10 天"))

        val pending = main.findViewById<ViewGroup>(R.id.ll_shopping_pending)
        val row = pending.getChildAt(0) as ViewGroup
        val title = texts(row).lines().first()
        // The last child of a pending row is its buy control, which opens a price dialog.
        row.getChildAt(row.childCount - 1).performClick()
        val buy = dialog()
        firstEditText(buy.window!!.decorView)!!.setText("129")
        confirm(buy)

        // Buying records exactly one bill of 129 in the SUPPLY category, with the item title as
        // its note, and moves the row to the bought list.
        val bill = BudgetStore.getBills().single { it.note == title }
        assertEquals(129.0 to BudgetCategory.SUPPLY, bill.amount to bill.category)
        assertFalse(texts(pending).contains(title))
        val bought = main.findViewById<ViewGroup>(R.id.ll_shopping_bought)
        assertTrue(texts(bought).contains("$title\n已买 · 已记账"))

        val boughtRow = bought.getChildAt(0) as ViewGroup
        // The bought row's last control undoes the purchase: the item returns to pending and its
        // bill is removed.
        boughtRow.getChildAt(boughtRow.childCount - 1).performClick()
        idle()
        assertTrue(texts(pending).contains(title))
        assertTrue(BudgetStore.getBills().none { it.note == title })
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun mineTabAddsABillAndRefusesAnOverdrawnFund() {
        val main = openTab(R.id.tab_mine)
        val spentBefore = BudgetStore.spentInCurrentMonth()

        main.findViewById<View>(R.id.btn_add_bill).performClick()
        idle()
        val add = dialog()
        for (chip in listOf(R.id.chip_bill_food, R.id.chip_bill_med, R.id.chip_bill_supply, R.id.chip_bill_other)) {
            assertEquals(1, add.findViewById<TextView>(chip).lineCount)
        }
        add.findViewById<EditText>(R.id.et_amount).setText("88")
        add.findViewById<EditText>(R.id.et_note).setText("驱虫药")
        add.findViewById<View>(R.id.chip_bill_med).performClick()
        confirm(add)
        assertEquals(BudgetCategory.MED, BudgetStore.getBills().single { it.note == "驱虫药" }.category)
        // The month summary must show the amount spent before the test plus the new 88.
        assertTrue(main.findViewById<TextView>(R.id.tv_month_summary).text
            .contains("已花 " + BudgetUi.formatMoney(spentBefore + 88.0)))
        assertTrue(texts(main.findViewById(R.id.ll_bills)).contains("驱虫药"))

        main.findViewById<View>(R.id.btn_fund_deposit).performClick()
        val deposit = dialog()
        deposit.findViewById<EditText>(R.id.et_amount).setText("100")
        deposit.findViewById<EditText>(R.id.et_note).setText("月初存入")
        confirm(deposit)
        val fund = main.findViewById<TextView>(R.id.tv_fund_summary)
        assertTrue(fund.text.startsWith("余额 ¥100.00"))

        main.findViewById<View>(R.id.btn_fund_withdraw).performClick()
        val withdraw = dialog()
        withdraw.findViewById<EditText>(R.id.et_amount).setText("200")
        withdraw.findViewById<EditText>(R.id.et_note).setText("看病")
        // Withdrawing 200 from a balance of 100 is refused with a toast. The balance, the summary
        // and the single deposit transaction all stay as they were.
        confirm(withdraw)
        assertEquals("备用金余额不足", ShadowToast.getTextOfLatestToast())
        assertEquals(100.0, BudgetStore.getFundBalance(), 0.0)
        assertTrue(fund.text.startsWith("余额 ¥100.00"))
        assertEquals(1, BudgetStore.getFundTx().size)
    }
}
