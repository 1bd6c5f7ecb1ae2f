/*
 * Display formats shared by the budget and pantry screens: dates, money and category labels.
 */
package com.lornera.petmemo.ui.budget

import android.content.Context
import com.lornera.petmemo.R
import com.lornera.petmemo.data.BudgetCategory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object BudgetUi {

    fun formatDate(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(millis))

    /** 30.0 gives "¥30.00". */
    fun formatMoney(amount: Double): String = String.format(Locale.CHINA, "¥%.2f", amount)

    fun categoryLabel(context: Context, category: BudgetCategory): String = context.getString(
        when (category) {
            BudgetCategory.FOOD -> R.string.budget_cat_food
            BudgetCategory.MED -> R.string.budget_cat_med
            BudgetCategory.SUPPLY -> R.string.budget_cat_supply
            BudgetCategory.OTHER -> R.string.budget_cat_other
        }
    )
}
