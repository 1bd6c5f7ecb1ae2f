/*
 * The pantry tab: stocked food and supplies with the days each has left, the pending shopping
 * list and what was bought lately. Every change goes through BudgetStore and BudgetDialogs, and
 * the lists are drawn again after it and whenever the tab is shown.
 */
package com.lornera.petmemo.ui.feed

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.lornera.petmemo.R
import com.lornera.petmemo.ui.budget.BudgetDialogs
import com.lornera.petmemo.ui.budget.BudgetLedgerUi
import com.lornera.petmemo.ui.budget.BudgetUi
import com.lornera.petmemo.util.BudgetStore

class PantryLedgerFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_pantry_ledger, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.btn_add_inventory).setOnClickListener {
            BudgetDialogs.showAddInventory(this) { refresh() }
        }
        view.findViewById<View>(R.id.btn_add_shopping).setOnClickListener {
            BudgetDialogs.showAddShopping(this) { refresh() }
        }
        view.findViewById<View>(R.id.btn_shopping_template).setOnClickListener {
            BudgetStore.addShoppingTemplate(resources.getStringArray(R.array.pantry_shopping_template).toList())
            refresh()
        }
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    /** Meals recorded on the feed tab deduct stock, so the lists are redrawn when the tab returns. */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) refresh()
    }

    private fun refresh() {
        val root = view ?: return
        renderInventory(root.findViewById(R.id.ll_inventory_list))
        renderPending(root.findViewById(R.id.ll_shopping_pending))
        renderBought(root.findViewById(R.id.ll_shopping_bought))
    }

    private fun renderInventory(container: LinearLayout) {
        container.removeAllViews()
        val ctx = requireContext()
        val items = BudgetStore.getInventory()
        if (items.isEmpty()) container.addView(BudgetLedgerUi.note(ctx, getString(R.string.pantry_inventory_empty)))
        items.forEach { item ->
            val detail = getString(
                R.string.pantry_inventory_detail_fmt,
                BudgetStore.remainDays(item),
                item.packageAmount,
                item.dailyUse,
                BudgetUi.formatDate(item.openDate),
            )
            container.addView(
                BudgetLedgerUi.row(
                    ctx, item.name, detail,
                    BudgetLedgerUi.action(ctx, getString(R.string.pantry_to_shopping)) {
                        BudgetStore.addShoppingFromInventory(item.id, item.name)
                        refresh()
                    },
                    BudgetLedgerUi.action(ctx, getString(R.string.common_delete)) {
                        BudgetStore.deleteInventory(item.id)
                        refresh()
                    },
                )
            )
        }
    }

    private fun renderPending(container: LinearLayout) {
        container.removeAllViews()
        val ctx = requireContext()
        val items = BudgetStore.getShoppingPending()
        if (items.isEmpty()) container.addView(BudgetLedgerUi.note(ctx, getString(R.string.pantry_shopping_empty)))
        items.forEach { item ->
            val detail = getString(
                if (item.fromInventoryId != null) R.string.pantry_shopping_from_stock else R.string.pantry_shopping_pending
            )
            container.addView(
                BudgetLedgerUi.row(
                    ctx, item.title, detail,
                    BudgetLedgerUi.action(ctx, getString(R.string.pantry_mark_bought)) { askBoughtAmount(item) },
                )
            )
        }
    }

    /**
     * A positive amount is recorded as a supply bill; a blank one only marks the item. An item put
     * on the list from the pantry opens a new pack, so its days left count again from today.
     */
    private fun askBoughtAmount(item: BudgetStore.ShoppingItem) {
        val ctx = requireContext()
        val pad = resources.getDimensionPixelSize(R.dimen.page_padding)
        val etAmount = EditText(ctx).apply {
            setHint(R.string.pantry_bought_amount_hint)
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            setPadding(pad, pad / 2, pad, pad / 2)
        }
        MaterialAlertDialogBuilder(ctx)
            .setTitle(getString(R.string.pantry_bought_title, item.title))
            .setView(etAmount)
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                BudgetStore.markShoppingBought(
                    item.id,
                    amount = etAmount.text?.toString()?.trim()?.toDoubleOrNull(),
                    openNewInventoryPack = item.fromInventoryId != null,
                )
                refresh()
            }
            .show()
    }

    private fun renderBought(container: LinearLayout) {
        container.removeAllViews()
        val ctx = requireContext()
        val items = BudgetStore.getShoppingBoughtRecent()
        if (items.isEmpty()) container.addView(BudgetLedgerUi.note(ctx, getString(R.string.pantry_bought_empty)))
        items.forEach { item ->
            val detail = getString(
                if (item.billId != null) R.string.pantry_bought_with_bill else R.string.pantry_bought_no_bill
            )
            container.addView(
                BudgetLedgerUi.row(
                    ctx, item.title, detail,
                    BudgetLedgerUi.action(ctx, getString(R.string.pantry_undo)) {
                        BudgetStore.undoShoppingBought(item.id)
                        refresh()
                    },
                )
            )
        }
    }
}
