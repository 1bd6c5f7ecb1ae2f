/*
 * Save state of feed records, each with a display label.
 */
package com.lornera.petmemo.data

enum class FeedSyncStatus(val label: String) {
    PENDING("本地已保存 · 待同步"),
    SYNCED("已本地保存 · 模拟云端已同步");

    companion object {
        /**
         * The match is case-sensitive: only an exact "SYNCED" maps to SYNCED, and anything else
         * becomes PENDING.
         */
        fun fromName(raw: String): FeedSyncStatus = if (raw == "SYNCED") SYNCED else PENDING
    }
}
