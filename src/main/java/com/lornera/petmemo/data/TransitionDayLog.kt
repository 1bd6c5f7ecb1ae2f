/*
 * Holds one transition day's old and new food grams, observations, advice and timestamp.
 */
package com.lornera.petmemo.data

data class TransitionDayLog(
    val dayIndex: Int,
    val dayKey: String,
    val oldGrams: Int,
    val newGrams: Int,
    val stool: String,
    val appetite: String,
    val advice: String,
    val timestampMs: Long
)
