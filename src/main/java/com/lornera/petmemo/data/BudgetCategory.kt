package com.lornera.petmemo.data

/** 账单分类：主粮零食、医疗、用品耗材、其他。 */
enum class BudgetCategory {
    FOOD,
    MED,
    SUPPLY,
    OTHER;

    companion object {
        /** The order the chips, spinners and caps show. */
        val ALL: List<BudgetCategory> = listOf(FOOD, MED, SUPPLY, OTHER)
    }
}
