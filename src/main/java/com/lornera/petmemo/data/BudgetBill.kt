package com.lornera.petmemo.data

/** 一笔账单；dateMillis 为记账时刻。 */
data class BudgetBill(
    val id: String,
    val amount: Double,
    val category: BudgetCategory,
    val dateMillis: Long,
    val note: String
)
