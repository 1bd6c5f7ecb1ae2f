package com.lornera.petmemo.data

/**
 * 单餐喂养记录。
 */
data class FeedMealLog(
    val id: String,
    val petId: String,
    val dayKey: String,          // 日期键，用于按天聚合
    val slot: String,            // 餐次
    val plannedGrams: Int,       // 计划喂食克数
    val actualGrams: Int,        // 实际吃下克数
    val wetGrams: Int,           // 湿粮克数
    val appetite: String,        // 食欲：AppetiteLevel.name
    val note: String,            // 备注
    val timestampMs: Long,       // 记录时间戳
    val syncStatus: String = "PENDING",
    val syncReceiptId: String = "",
    val syncedAtMs: Long = 0L,
    val isDemo: Boolean = false
)
