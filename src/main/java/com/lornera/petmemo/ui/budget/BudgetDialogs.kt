/*
 * Shows the budget screen's dialogs for bills, inventory, the shopping list, category caps, the
 * month budget, repeating items, the fund pool and its goal, plus delete and clear confirmations.
 * Each public method takes a Fragment for its context and builds a MaterialAlertDialog from an
 * inflated layout or a single EditText. Nothing is written until the positive button is pressed.
 * That handler trims and parses the input and stops with a short toast at the first failed check.
 * Otherwise it writes through BudgetStore and then calls the caller's callback so the screen can
 * refresh. Chip and date choices live in local vars captured by the closures.
 */
package com.lornera.petmemo.ui.budget

import android.app.DatePickerDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.lornera.petmemo.R
import com.lornera.petmemo.data.BudgetBill
import com.lornera.petmemo.data.BudgetCategory
import com.lornera.petmemo.data.BudgetRepeat
import com.lornera.petmemo.util.BudgetStore
import java.util.Calendar

/** 记账与预算相关弹窗。 */
object BudgetDialogs {

    /**
     * Opens the bill editor in add mode. The chips start on the first category and the date starts
     * at the current moment.
     */
    fun showAddBill(fragment: Fragment, onSaved: () -> Unit) {
        showBillEditor(fragment, existing = null, onSaved = onSaved)
    }

    /**
     * Opens the same editor prefilled from existing. Confirming replaces that bill through
     * BudgetStore.updateBill instead of adding one.
     */
    fun showEditBill(fragment: Fragment, existing: BudgetBill, onSaved: () -> Unit) {
        showBillEditor(fragment, existing, onSaved)
    }

    /**
     * existing == null selects add mode, which decides the title, the initial field values and
     * which store call runs on confirm.
     */
    private fun showBillEditor(
        fragment: Fragment,
        existing: BudgetBill?,
        onSaved: () -> Unit,
    ) {
        // requireContext throws if the fragment is not attached, so this must be called while the
        // fragment is attached.
        val context = fragment.requireContext()
        // The view is inflated without a parent because setView attaches it to the dialog.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_budget_bill, null, false)
        val etAmount = view.findViewById<EditText>(R.id.et_amount)
        val etDate = view.findViewById<EditText>(R.id.et_date)
        val etNote = view.findViewById<EditText>(R.id.et_note)

        // The chip order must match BudgetCategory.ALL, because the chosen chip's index is used
        // directly as an index into that list when saving.
        val billCatChips = listOf(
            view.findViewById<TextView>(R.id.chip_bill_food),
            view.findViewById<TextView>(R.id.chip_bill_med),
            view.findViewById<TextView>(R.id.chip_bill_supply),
            view.findViewById<TextView>(R.id.chip_bill_other),
        )
        var billCatIdx = if (existing != null) BudgetCategory.ALL.indexOf(existing.category) else 0
        // The callback overwrites billCatIdx on each new chip choice, and the confirm handler
        // reads whatever value is current when pressed.
        BudgetLedgerUi.wireExclusiveChips(billCatChips, billCatIdx) { billCatIdx = it }
        // cal is the date the picker opens on. It is now in add mode, the bill's date in edit
        // mode, and afterwards the last picked day.
        val cal = Calendar.getInstance()
        // dateMillis is the value that gets saved. It changes only when a date is picked, so an
        // edit that skips the picker keeps the stored timestamp exactly.
        var dateMillis = existing?.dateMillis ?: cal.timeInMillis
        if (existing != null) {
            cal.timeInMillis = existing.dateMillis
            // Double.toString shows 12.5 as "12.5" and 30 as "30.0", and both parse back to the
            // same value on confirm.
            etAmount.setText(existing.amount.toString())
            etNote.setText(existing.note)
        }
        etDate.setText(BudgetUi.formatDate(dateMillis))
        etDate.setOnClickListener {
            DatePickerDialog(
                context,
                { _, y, m, d ->
                    cal.set(y, m, d, 12, 0, 0)
                    // A picked day is stored at 12:00:00.000 local time, not at the current clock
                    // time. The picker's month is zero-based like Calendar's, so y, m and d go
                    // straight into cal.set.
                    cal.set(Calendar.MILLISECOND, 0)
                    dateMillis = cal.timeInMillis
                    etDate.setText(BudgetUi.formatDate(dateMillis))
                },
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH),
            ).show()
        }

        val title = if (existing == null) R.string.budget_add_bill_title else R.string.budget_edit_bill_title
        MaterialAlertDialogBuilder(context)
            .setTitle(title)
            .setView(view)
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                val amount = etAmount.text?.toString()?.trim()?.toDoubleOrNull()
                val note = etNote.text?.toString().orEmpty().trim()
                val category = BudgetCategory.ALL[billCatIdx]
                // Checks run in order and only the first failure shows a toast. For example, an
                // amount of "abc" or "0" shows budget_error_amount even when the note is also
                // empty. On any failure nothing is stored and onSaved is not called.
                when {
                    amount == null || amount <= 0.0 -> {
                        toast(context, R.string.budget_error_amount)
                    }
                    note.isEmpty() -> {
                        toast(context, R.string.budget_error_note)
                    }
                    else -> {
                        if (existing == null) {
                            BudgetStore.addBill(amount, category, dateMillis, note)
                        } else {
                            // copy keeps the bill's other fields, such as id, and replaces only
                            // the four edited values.
                            BudgetStore.updateBill(
                                existing.copy(
                                    amount = amount,
                                    category = category,
                                    dateMillis = dateMillis,
                                    note = note,
                                ),
                            )
                        }
                        // Runs only after a store write, so the caller refreshes only when data
                        // changed.
                        onSaved()
                    }
                }
            }
            .show()
    }

    /**
     * Adds an inventory item from a name, a unit chip, two positive numbers and an open date. The
     * chosen unit is stored only inside the saved name.
     */
    fun showAddInventory(fragment: Fragment, onSaved: () -> Unit) {
        val context = fragment.requireContext()
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_budget_inventory, null, false)
        val etName = view.findViewById<EditText>(R.id.et_inv_name)
        val etPkg = view.findViewById<EditText>(R.id.et_inv_pkg)
        val etDaily = view.findViewById<EditText>(R.id.et_inv_daily)
        val etOpen = view.findViewById<EditText>(R.id.et_inv_open)

        val invUnitChips = listOf(
            view.findViewById<TextView>(R.id.chip_unit_g),
            view.findViewById<TextView>(R.id.chip_unit_ml),
            view.findViewById<TextView>(R.id.chip_unit_piece),
            view.findViewById<TextView>(R.id.chip_unit_count),
        )
        // unitSuffix lines up index by index with invUnitChips, so unitIdx selects the label for
        // the chosen chip.
        val unitSuffix = listOf(
            context.getString(R.string.budget_unit_g),
            context.getString(R.string.budget_unit_ml),
            context.getString(R.string.budget_unit_piece),
            context.getString(R.string.budget_unit_count),
        )
        var unitIdx = 0
        BudgetLedgerUi.wireExclusiveChips(invUnitChips, 0) { unitIdx = it }

        val cal = Calendar.getInstance()
        // The default open date is BudgetStore.startOfDay of now, while a date picked below lands
        // at noon of the chosen day.
        var openMillis = BudgetStore.startOfDay(System.currentTimeMillis())
        etOpen.setText(BudgetUi.formatDate(openMillis))
        etOpen.setOnClickListener {
            // cal is reset from openMillis on each click, so the picker opens on the currently
            // shown date.
            cal.timeInMillis = openMillis
            DatePickerDialog(
                context,
                { _, y, m, d ->
                    cal.set(y, m, d, 12, 0, 0)
                    cal.set(Calendar.MILLISECOND, 0)
                    openMillis = cal.timeInMillis
                    etOpen.setText(BudgetUi.formatDate(openMillis))
                },
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH),
            ).show()
        }

        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.budget_inv_add_title)
            .setView(view)
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton(R.string.budget_save) { _, _ ->
                val baseName = etName.text?.toString().orEmpty().trim()
                // return@setPositiveButton leaves only this click lambda. An empty name is
                // rejected before any number is parsed.
                if (baseName.isEmpty()) {
                    toast(context, R.string.budget_error_inv_name)
                    return@setPositiveButton
                }
                val pkg = etPkg.text?.toString()?.trim()?.toDoubleOrNull()
                val daily = etDaily.text?.toString()?.trim()?.toDoubleOrNull()
                when {
                        // Both values must parse as positive numbers. For example, pkg "500" with
                        // daily "0", or daily left blank, shows budget_error_inv_pkg and saves
                        // nothing.
                        pkg == null || pkg <= 0.0 || daily == null || daily <= 0.0 -> {
                            toast(context, R.string.budget_error_inv_pkg)
                        }
                        else -> {
                            // With baseName "Kibble" and the first chip chosen, the stored name is
                            // "Kibble · " followed by the budget_unit_g text.
                            val invName = "$baseName · ${unitSuffix[unitIdx]}"
                            BudgetStore.addInventory(invName, pkg, daily, openMillis)
                            onSaved()
                        }
                }
            }
            .show()
    }

    /** 添加购物清单：标题、分类、预估金额与备注拼成一行存入。 */
    fun showAddShopping(fragment: Fragment, onSaved: () -> Unit) {
        val context = fragment.requireContext()
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_budget_shopping, null, false)
        val etTitle = view.findViewById<EditText>(R.id.et_shop_title)
        val etEst = view.findViewById<EditText>(R.id.et_shop_est)
        val etNote = view.findViewById<EditText>(R.id.et_shop_note)

        val shopCatChips = listOf(
            view.findViewById<TextView>(R.id.chip_shop_food),
            view.findViewById<TextView>(R.id.chip_shop_med),
            view.findViewById<TextView>(R.id.chip_shop_other),
        )
        // catLabels is indexed by the same position as shopCatChips, so the chosen chip's label
        // goes into the saved line.
        val catLabels = listOf(
            context.getString(R.string.budget_shop_cat_food),
            context.getString(R.string.budget_shop_cat_med),
            context.getString(R.string.budget_shop_cat_other),
        )
        var shopCatIdx = 0
        BudgetLedgerUi.wireExclusiveChips(shopCatChips, 0) { shopCatIdx = it }

        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.budget_shop_add_title)
            .setView(view)
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton(R.string.budget_save) { _, _ ->
                val title = etTitle.text?.toString().orEmpty().trim()
                if (title.isEmpty()) {
                    toast(context, R.string.budget_error_repeat_title)
                    return@setPositiveButton
                }
                // The estimate and the note are optional. Each one is added to the line only when
                // it is non-blank after trimming.
                val est = etEst.text?.toString().orEmpty().trim()
                val note = etNote.text?.toString().orEmpty().trim()
                val parts = mutableListOf(title, catLabels[shopCatIdx])
                if (est.isNotEmpty()) {
                    // An estimate of "30" parses as a number and becomes "约 " plus
                    // BudgetUi.formatMoney(30.0). A non-number such as "30-40" is kept verbatim as
                    // "约 ¥30-40".
                    parts.add(est.toDoubleOrNull()?.let { "约 ${BudgetUi.formatMoney(it)}" } ?: ("约 ¥" + est))
                }
                if (note.isNotEmpty()) {
                    parts.add(note)
                }
                // For example, title "Litter" with no estimate and no note stores "Litter · "
                // followed by the chosen category label.
                BudgetStore.addShopping(parts.joinToString(" · "))
                onSaved()
            }
            .show()
    }

    /**
     * Asks before deleting. The bill is removed by id only on confirm, and cancel does nothing.
     */
    fun confirmDeleteBill(fragment: Fragment, bill: BudgetBill, onSaved: () -> Unit) {
        MaterialAlertDialogBuilder(fragment.requireContext())
            .setTitle(R.string.budget_delete_bill_title)
            .setMessage(R.string.budget_delete_bill_message)
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                BudgetStore.deleteBill(bill.id)
                onSaved()
            }
            .show()
    }

    /**
     * Edits one category's cap in a bare EditText. Only a positive number is stored.
     */
    fun showEditCap(fragment: Fragment, category: BudgetCategory, onSaved: () -> Unit) {
        val context = fragment.requireContext()
        val editText = EditText(context).apply {
            setHint(R.string.budget_cap_hint)
            // The field is prefilled with the current cap as a Double string, such as "300.0".
            setText(BudgetStore.getCap(category).toString())
            // Selecting everything on focus lets typing replace the old value instead of appending
            // to it.
            setSelectAllOnFocus(true)
            val pad = context.resources.getDimensionPixelSize(R.dimen.page_padding)
            // Uses the page padding horizontally and half of it vertically.
            setPadding(pad, pad / 2, pad, pad / 2)
        }
        MaterialAlertDialogBuilder(context)
            .setTitle(getString(context, R.string.budget_edit_cap_title, BudgetUi.categoryLabel(context, category)))
            .setView(editText)
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                val value = editText.text?.toString()?.trim()?.toDoubleOrNull()
                // Blank, non-numeric, zero and negative input all fall to the toast, and the
                // stored cap stays as it was.
                if (value != null && value > 0.0) {
                    BudgetStore.setCap(category, value)
                    onSaved()
                } else {
                    toast(context, R.string.budget_error_amount)
                }
            }
            .show()
    }

    /**
     * Works like showEditCap but reads and writes the single month budget value.
     */
    fun showEditMonthBudget(fragment: Fragment, onSaved: () -> Unit) {
        val context = fragment.requireContext()
        val editText = EditText(context).apply {
            setHint(R.string.budget_month_budget_hint)
            setText(BudgetStore.getMonthBudget().toString())
            setSelectAllOnFocus(true)
            val pad = context.resources.getDimensionPixelSize(R.dimen.page_padding)
            setPadding(pad, pad / 2, pad, pad / 2)
        }
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.budget_edit_month_budget_title)
            .setView(editText)
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                val value = editText.text?.toString()?.trim()?.toDoubleOrNull()
                if (value != null && value > 0.0) {
                    BudgetStore.setMonthBudget(value)
                    onSaved()
                } else {
                    toast(context, R.string.budget_error_amount)
                }
            }
            .show()
    }

    /**
     * Adds a repeating item when existing is null, or edits that item otherwise. The checks cover
     * the title, a day of month, a positive amount and a category.
     */
    fun showRepeatEditor(fragment: Fragment, existing: BudgetRepeat?, onSaved: () -> Unit) {
        val context = fragment.requireContext()
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_budget_repeat, null, false)
        val etTitle = view.findViewById<EditText>(R.id.et_title)
        val etDay = view.findViewById<EditText>(R.id.et_day)
        val etAmount = view.findViewById<EditText>(R.id.et_amount)
        val spCategory = view.findViewById<Spinner>(R.id.sp_category)

        val labels = BudgetCategory.ALL.map { BudgetUi.categoryLabel(context, it) }
        // Labels are built from BudgetCategory.ALL in order, so the spinner position equals the
        // ALL index used when saving.
        spCategory.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, labels)

        if (existing != null) {
            etTitle.setText(existing.title)
            etDay.setText(existing.dayOfMonth.toString())
            etAmount.setText(existing.amount.toString())
            // Edit mode points the spinner at the saved category. Add mode leaves the adapter's
            // default position.
            spCategory.setSelection(BudgetCategory.ALL.indexOf(existing.category))
        }

        val title = if (existing == null) R.string.budget_repeat_add_title else R.string.budget_repeat_edit_title
        MaterialAlertDialogBuilder(context)
            .setTitle(title)
            .setView(view)
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                val repeatTitle = etTitle.text?.toString().orEmpty().trim()
                val day = etDay.text?.toString()?.trim()?.toIntOrNull()
                val amount = etAmount.text?.toString()?.trim()?.toDoubleOrNull()
                val category = BudgetCategory.ALL[spCategory.selectedItemPosition]
                when {
                        repeatTitle.isEmpty() -> {
                            toast(context, R.string.budget_error_repeat_title)
                        }
                        // Only days 1 to 28 are accepted, which exist in every month including
                        // February. For example, 0, 29 or 31 shows budget_error_repeat_day.
                        day == null || day !in 1..28 -> {
                            toast(context, R.string.budget_error_repeat_day)
                        }
                        amount == null || amount <= 0.0 -> {
                            toast(context, R.string.budget_error_amount)
                        }
                        else -> {
                            if (existing == null) {
                                BudgetStore.addRepeat(repeatTitle, day, amount, category)
                            } else {
                                // copy keeps the repeat's other fields, such as id, while
                                // replacing the four edited values.
                                BudgetStore.updateRepeat(
                                    existing.copy(
                                        title = repeatTitle,
                                        dayOfMonth = day,
                                        amount = amount,
                                        category = category,
                                    ),
                                )
                            }
                            onSaved()
                        }
                }
            }
            .show()
    }

    /**
     * Deletes a repeating item by id after confirmation. onSaved runs only on confirm.
     */
    fun confirmDeleteRepeat(fragment: Fragment, item: BudgetRepeat, onSaved: () -> Unit) {
        MaterialAlertDialogBuilder(fragment.requireContext())
            .setTitle(R.string.budget_repeat_delete_title)
            .setMessage(R.string.budget_repeat_delete_message)
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                BudgetStore.deleteRepeat(item.id)
                onSaved()
            }
            .show()
    }

    /** 存入 / 提取资金池。 */
    fun showFundMove(fragment: Fragment, deposit: Boolean, onSaved: () -> Unit) {
        val context = fragment.requireContext()
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_budget_fund, null, false)
        val etAmount = view.findViewById<EditText>(R.id.et_amount)
        val etNote = view.findViewById<EditText>(R.id.et_note)
        val cbMedBill = view.findViewById<CheckBox>(R.id.cb_record_med_bill)
        // The med-bill checkbox appears only for withdrawals and is reset to unchecked each time
        // the dialog opens.
        if (deposit) {
            cbMedBill.visibility = View.GONE
        } else {
            cbMedBill.visibility = View.VISIBLE
            cbMedBill.isChecked = false
        }
        val titleRes = if (deposit) {
            R.string.budget_fund_deposit_title
        } else {
            R.string.budget_fund_withdraw_title
        }
        MaterialAlertDialogBuilder(context)
            .setTitle(titleRes)
            .setView(view)
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                val amount = etAmount.text?.toString()?.trim()?.toDoubleOrNull()
                val note = etNote.text?.toString().orEmpty().trim()
                // A deposit never writes a bill, even though the hidden checkbox still exists in
                // the layout.
                val writeBill = !deposit && cbMedBill.isChecked
                when {
                    amount == null || amount <= 0.0 -> {
                        toast(context, R.string.budget_error_amount)
                    }
                    note.isEmpty() -> {
                        toast(context, R.string.budget_error_note)
                    }
                    // This branch is reached only after the amount and note checks pass, so
                    // deposits and withdrawals share the same validation.
                    deposit -> {
                        BudgetStore.depositFund(amount, note)
                        onSaved()
                    }
                    else -> {
                        // withdrawFund returns null to refuse the move. The code then shows
                        // budget_fund_insufficient and skips onSaved.
                        val result = BudgetStore.withdrawFund(amount, note, writeBill)
                        if (result == null) {
                            toast(context, R.string.budget_fund_insufficient)
                        } else {
                            onSaved()
                        }
                    }
                }
            }
            .show()
    }

    /**
     * Edits the fund goal through the same single-field pattern as the caps. Only a positive
     * number is stored.
     */
    fun showEditFundGoal(fragment: Fragment, onSaved: () -> Unit) {
        val context = fragment.requireContext()
        val editText = EditText(context).apply {
            setHint(R.string.budget_fund_goal_hint)
            setText(BudgetStore.getFundGoal().toString())
            setSelectAllOnFocus(true)
            val pad = context.resources.getDimensionPixelSize(R.dimen.page_padding)
            setPadding(pad, pad / 2, pad, pad / 2)
        }
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.budget_fund_edit_goal_title)
            .setView(editText)
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                val value = editText.text?.toString()?.trim()?.toDoubleOrNull()
                if (value != null && value > 0.0) {
                    BudgetStore.setFundGoal(value)
                    onSaved()
                } else {
                    toast(context, R.string.budget_error_amount)
                }
            }
            .show()
    }

    /** 二次确认：清空当月账单。 */
    fun confirmClearMonthBills(fragment: Fragment, onCleared: () -> Unit) {
        // The caller's onCleared runs only after BudgetStore.clearBillsInCurrentMonth, and cancel
        // leaves the bills untouched.
        MaterialAlertDialogBuilder(fragment.requireContext())
            .setTitle(R.string.budget_clear_month_title)
            .setMessage(R.string.budget_clear_month_message)
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                BudgetStore.clearBillsInCurrentMonth()
                onCleared()
            }
            .show()
    }

    /**
     * Every validation message in this object goes through this helper as a short toast.
     */
    private fun toast(ctx: Context, resId: Int) {
        Toast.makeText(ctx, resId, Toast.LENGTH_SHORT).show()
    }

    /**
     * Inserts arg into the format string at resId. It is used to put the category label into the
     * cap dialog's title.
     */
    private fun getString(ctx: Context, resId: Int, arg: String): String {
        return ctx.getString(resId, arg)
    }

}
