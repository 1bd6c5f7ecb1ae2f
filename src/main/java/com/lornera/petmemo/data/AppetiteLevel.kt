/*
 * Grades how willingly a pet ate a meal, and gives each grade a display label.
 */
package com.lornera.petmemo.data

/**
 * 食欲情况：反映宠物对本餐的进食意愿。
 */
enum class AppetiteLevel(val label: String) {
    GREAT("光盘抢食"),
    NORMAL("正常进食"),
    PICKY("略有剩粮"),
    REFUSED("拒食需观察");

    companion object {
        /**
         * Matches the enum name exactly and case-sensitively; any unmatched text falls back to
         * NORMAL, so "great" yields NORMAL.
         */
        fun fromName(raw: String): AppetiteLevel =
            values().firstOrNull { it.name == raw } ?: NORMAL
    }
}
