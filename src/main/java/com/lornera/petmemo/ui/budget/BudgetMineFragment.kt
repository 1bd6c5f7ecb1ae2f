/*
 * The mine tab, a pet budget ledger for one viewed month: budget and spend, bills by period of the
 * month, category caps and shares, monthly repeats with paid ticks, the pet fund and its log, and
 * the demo data switch. Every change goes through BudgetDialogs or the stores and then redraws.
 */
package com.lornera.petmemo.ui.budget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.lornera.petmemo.R
import com.lornera.petmemo.data.FundTxType
import com.lornera.petmemo.util.BudgetStore
import com.lornera.petmemo.util.FeedPlanStore
import java.util.Calendar

class BudgetMineFragment : Fragment() {

    private var viewYear = Calendar.getInstance().get(Calendar.YEAR)
    private var viewMonth = Calendar.getInstance().get(Calendar.MONTH)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_budget_mine, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        savedInstanceState?.let {
            viewYear = it.getInt(KEY_YEAR, viewYear)
            viewMonth = it.getInt(KEY_MONTH, viewMonth)
        }
        view.findViewById<View>(R.id.btn_prev_month).setOnClickListener { shift(-1) }
        view.findViewById<View>(R.id.btn_next_month).setOnClickListener { shift(1) }
        view.findViewById<View>(R.id.btn_edit_budget).setOnClickListener {
            BudgetDialogs.showEditMonthBudget(this) { refresh() }
        }
        view.findViewById<View>(R.id.btn_add_bill).setOnClickListener {
            BudgetDialogs.showAddBill(this) { refresh() }
        }
        view.findViewById<View>(R.id.btn_clear_month).setOnClickListener {
            BudgetDialogs.confirmClearMonthBills(this) { refresh() }
        }
        view.findViewById<View>(R.id.btn_add_repeat).setOnClickListener {
            BudgetDialogs.showRepeatEditor(this, null) { refresh() }
        }
        view.findViewById<View>(R.id.btn_fund_deposit).setOnClickListener {
            BudgetDialogs.showFundMove(this, deposit = true) { refresh() }
        }
        view.findViewById<View>(R.id.btn_fund_withdraw).setOnClickListener {
            BudgetDialogs.showFundMove(this, deposit = false) { refresh() }
        }
        view.findViewById<View>(R.id.btn_fund_goal).setOnClickListener {
            BudgetDialogs.showEditFundGoal(this) { refresh() }
        }
        view.findViewById<View>(R.id.btn_clear_demo).setOnClickListener {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.mine_clear_demo_title)
                .setMessage(R.string.mine_clear_demo_message)
                .setNegativeButton(R.string.common_cancel, null)
                .setPositiveButton(R.string.common_confirm) { _, _ ->
                    FeedPlanStore.clearDemoData()
                    refresh()
                }
                .show()
        }
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) refresh()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_YEAR, viewYear)
        outState.putInt(KEY_MONTH, viewMonth)
    }

    private fun shift(delta: Int) {
        val (year, month) = BudgetStore.shiftMonth(viewYear, viewMonth, delta)
        viewYear = year
        viewMonth = month
        refresh()
    }

    private fun refresh() {
        val root = view ?: return
        renderSummary(root)
        renderBills(root.findViewById(R.id.ll_bills))
        renderCaps(root.findViewById(R.id.ll_caps))
        renderRepeats(root)
        renderFund(root)
        root.findViewById<View>(R.id.btn_clear_demo).visibility =
            if (FeedPlanStore.hasDemoData()) View.VISIBLE else View.GONE
    }

    private fun renderSummary(root: View) {
        val current = BudgetStore.isCurrentMonth(viewYear, viewMonth)
        root.findViewById<TextView>(R.id.tv_view_month).text = BudgetStore.formatViewingMonth(viewYear, viewMonth) +
            if (current) getString(R.string.mine_this_month_tag) else ""
        val budget = BudgetStore.getMonthBudget()
        val spent = BudgetStore.spentInMonth(viewYear, viewMonth)
        root.findViewById<TextView>(R.id.tv_month_summary).text = getString(
            R.string.mine_month_summary_fmt,
            BudgetUi.formatMoney(budget),
            BudgetUi.formatMoney(spent),
            BudgetUi.formatMoney(budget - spent),
        )
        root.findViewById<TextView>(R.id.tv_last_month).text =
            getString(R.string.mine_last_month_fmt, BudgetUi.formatMoney(BudgetStore.spentInPreviousCalendarMonth()))
        // Clearing always empties the calendar's current month, so it is offered only there.
        root.findViewById<View>(R.id.btn_clear_month).visibility = if (current) View.VISIBLE else View.GONE
    }

    private fun renderBills(container: LinearLayout) {
        container.removeAllViews()
        val ctx = requireContext()
        val grouped = BudgetStore.billsGroupedByPeriod(viewYear, viewMonth)
        if (grouped.isEmpty()) container.addView(BudgetLedgerUi.note(ctx, getString(R.string.mine_bills_empty)))
        val periodLabels = resources.getStringArray(R.array.mine_period_labels)
        BudgetStore.MonthPeriod.values().forEach { period ->
            val bills = grouped[period] ?: return@forEach
            container.addView(
                BudgetLedgerUi.note(ctx, "${periodLabels[period.ordinal]} · ${BudgetUi.formatMoney(bills.sumOf { it.amount })}")
            )
            bills.forEach { bill ->
                container.addView(
                    BudgetLedgerUi.row(
                        ctx,
                        "${bill.note} · ${BudgetUi.formatMoney(bill.amount)}",
                        "${BudgetUi.categoryLabel(ctx, bill.category)} · ${BudgetUi.formatDate(bill.dateMillis)}",
                        BudgetLedgerUi.action(ctx, getString(R.string.common_edit)) {
                            BudgetDialogs.showEditBill(this, bill) { refresh() }
                        },
                        BudgetLedgerUi.action(ctx, getString(R.string.common_delete)) {
                            BudgetDialogs.confirmDeleteBill(this, bill) { refresh() }
                        },
                    )
                )
            }
        }
    }

    private fun renderCaps(container: LinearLayout) {
        container.removeAllViews()
        val ctx = requireContext()
        val shares = BudgetStore.categorySharePercents(viewYear, viewMonth)
        BudgetStore.getAllCaps().forEach { (category, cap) ->
            val spent = BudgetStore.spentInCategoryInMonth(category, viewYear, viewMonth)
            container.addView(
                BudgetLedgerUi.row(
                    ctx,
                    BudgetUi.categoryLabel(ctx, category),
                    getString(
                        R.string.mine_cap_detail_fmt,
                        BudgetUi.formatMoney(spent),
                        BudgetUi.formatMoney(cap),
                        shares[category] ?: 0,
                    ),
                    BudgetLedgerUi.action(ctx, getString(R.string.common_edit)) {
                        BudgetDialogs.showEditCap(this, category) { refresh() }
                    },
                )
            )
        }
    }

    private fun renderRepeats(root: View) {
        val container = root.findViewById<LinearLayout>(R.id.ll_repeats)
        container.removeAllViews()
        val ctx = requireContext()
        root.findViewById<TextView>(R.id.tv_repeat_unpaid).text = getString(
            R.string.mine_repeat_unpaid_fmt,
            BudgetUi.formatMoney(BudgetStore.repeatsUnpaidTotalInMonth(viewYear, viewMonth)),
        )
        val repeats = BudgetStore.getRepeats()
        if (repeats.isEmpty()) container.addView(BudgetLedgerUi.note(ctx, getString(R.string.mine_repeats_empty)))
        repeats.forEach { repeat ->
            val paid = BudgetStore.isRepeatPaid(repeat.id, viewYear, viewMonth)
            container.addView(
                BudgetLedgerUi.row(
                    ctx,
                    "${repeat.title} · ${BudgetUi.formatMoney(repeat.amount)}",
                    getString(R.string.mine_repeat_detail_fmt, repeat.dayOfMonth, BudgetUi.categoryLabel(ctx, repeat.category)),
                    BudgetLedgerUi.action(ctx, getString(if (paid) R.string.mine_repeat_paid else R.string.mine_repeat_unpaid)) {
                        BudgetStore.setRepeatPaid(repeat.id, viewYear, viewMonth, !paid)
                        refresh()
                    },
                    BudgetLedgerUi.action(ctx, getString(R.string.common_edit)) {
                        BudgetDialogs.showRepeatEditor(this, repeat) { refresh() }
                    },
                    BudgetLedgerUi.action(ctx, getString(R.string.common_delete)) {
                        BudgetDialogs.confirmDeleteRepeat(this, repeat) { refresh() }
                    },
                )
            )
        }
    }

    private fun renderFund(root: View) {
        val ctx = requireContext()
        root.findViewById<TextView>(R.id.tv_fund_summary).text = getString(
            R.string.mine_fund_summary_fmt,
            BudgetUi.formatMoney(BudgetStore.getFundBalance()),
            BudgetUi.formatMoney(BudgetStore.getFundGoal()),
        )
        val container = root.findViewById<LinearLayout>(R.id.ll_fund_tx)
        container.removeAllViews()
        val txs = BudgetStore.getFundTx()
        if (txs.isEmpty()) container.addView(BudgetLedgerUi.note(ctx, getString(R.string.mine_fund_empty)))
        txs.forEach { tx ->
            val sign = if (tx.type == FundTxType.DEPOSIT) "+" else "-"
            container.addView(
                BudgetLedgerUi.note(ctx, "${BudgetUi.formatDate(tx.dateMillis)} · $sign${BudgetUi.formatMoney(tx.amount)} · ${tx.note}")
            )
        }
    }

    companion object {
        private const val KEY_YEAR = "key_view_year"
        private const val KEY_MONTH = "key_view_month"
    }
}
