/*
 * The app's one key-value store: string values in MMKV's default instance. init runs once from
 * the Application before any store is read.
 */
package com.lornera.petmemo.util

import android.content.Context
import com.tencent.mmkv.MMKV

object MMKVStore {

    private val kv: MMKV get() = MMKV.defaultMMKV()

    fun init(context: Context) {
        MMKV.initialize(context)
    }

    /** A missing key reads as "". */
    fun getString(key: String): String = kv.decodeString(key) ?: ""

    fun putString(key: String, value: String) {
        kv.encode(key, value)
    }

    fun contains(key: String): Boolean = kv.containsKey(key)
}
