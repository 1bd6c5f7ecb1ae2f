package com.lornera.petmemo.data

enum class FundTxType {
    DEPOSIT,
    WITHDRAW
}
