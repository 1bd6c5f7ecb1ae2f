/*
 * Carries one brand's dry-matter analysis: nutrient percentages, an integer quality score, the
 * protein cost per 100 g and a verdict text.
 */
package com.lornera.petmemo.data

data class DryMatterResult(
    val brandName: String,
    val dmProtein: Double,     // 干物质蛋白 %
    val dmFat: Double,         // 干物质脂肪 %
    val dmCarb: Double,        // 干物质碳水 %
    val dmAsh: Double,         // 干物质灰分 %
    val qualityScore: Int,     // 综合品质分
    val costPer100gProtein: Double,  // 每百克蛋白成本 元
    val verdict: String        // 结论
)
