package com.lornera.petmemo.data

/** 每月固定账单，在 dayOfMonth（1..28）到期。 */
data class BudgetRepeat(
    val id: String,
    val title: String,
    val dayOfMonth: Int,
    val amount: Double,
    val category: BudgetCategory
)
