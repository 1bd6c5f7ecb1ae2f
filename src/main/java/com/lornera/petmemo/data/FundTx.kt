package com.lornera.petmemo.data

/** 备用金的一次存入或取出。 */
data class FundTx(
    val id: String,
    val type: FundTxType,
    val amount: Double,
    val note: String,
    val dateMillis: Long
)
