package com.lornera.petmemo.data

/**
 * 粮食配方（原始配方表读数）。
 */
data class DryMatterInput(
    val brandName: String,
    val proteinPct: Double,      // 蛋白质 %（原始配方）
    val fatPct: Double,          // 脂肪 %
    val moisturePct: Double,     // 水分 %
    val ashPct: Double,          // 灰分 %
    val fiberPct: Double,        // 粗纤维 %
    val pricePerKg: Double       // 参考价 元/千克
)
