/*
 * Simulates syncing a meal log: after an optional delay it builds a receipt ID from the date and a
 * shared counter, passes log ID, receipt and sync time to a persistence hook, then returns a
 * receipt marked with the SYNCED label.
 */
package com.lornera.petmemo.data

import com.lornera.petmemo.util.FeedPlanStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay

class MockFeedSyncRepository(
    private val simulatedDelayMs: Long = 400L,
    private val persistHook: (String, String, Long) -> Unit = { id, receipt, syncedAt ->
        FeedPlanStore.markMealSynced(id, receipt, syncedAt)
    }
) {

    data class FeedSyncReceipt(
        val logId: String,
        val receiptId: String,
        val syncedAtMs: Long,
        val statusText: String
    )

    companion object {
        /**
         * Shared by all instances; the first receipt uses 5001 because incrementAndGet runs before
         * use.
         */
        private val seq = AtomicInteger(5000)

        fun generateReceiptId(nowMs: Long, sequenceNumber: Int): String {
            val date = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(nowMs))
            // E.g. 5001 gives 6001 and 9500 gives 1500; the clamp lifts negative results to 1000.
            val suffix = (sequenceNumber % 9000 + 1000).coerceIn(1000, 9999)
            return "FED-$date-$suffix"
        }
    }

    suspend fun syncMealLog(logId: String, nowMs: Long = System.currentTimeMillis()): FeedSyncReceipt {
        if (simulatedDelayMs > 0L) {
            delay(simulatedDelayMs)
        }
        val receiptId = generateReceiptId(nowMs, seq.incrementAndGet())
        // Uses the live clock, not nowMs, so the receipt date and syncedAtMs can differ.
        val syncedAt = System.currentTimeMillis()
        persistHook(logId, receiptId, syncedAt)
        return FeedSyncReceipt(
            logId = logId,
            receiptId = receiptId,
            syncedAtMs = syncedAt,
            statusText = FeedSyncStatus.SYNCED.label
        )
    }
}
