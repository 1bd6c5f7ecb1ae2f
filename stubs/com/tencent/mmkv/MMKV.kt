/*
 * Stand-in for MMKV (com.tencent:mmkv) on the JVM, where its native library cannot load: only the
 * members MMKVStore calls, keeping each value in Android's SharedPreferences of the context given
 * to initialize. On a device build the real library replaces this folder.
 */
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val prefs: SharedPreferences) {

    fun decodeString(key: String): String? = prefs.getString(key, null)

    fun encode(key: String, value: String): Boolean = prefs.edit().putString(key, value).commit()

    fun containsKey(key: String): Boolean = prefs.contains(key)

    companion object {
        private var appContext: Context? = null

        fun initialize(context: Context): String {
            appContext = context.applicationContext
            return context.filesDir.absolutePath + "/mmkv"
        }

        fun defaultMMKV(): MMKV {
            val context = checkNotNull(appContext) { "MMKV.initialize was not called" }
            return MMKV(context.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE))
        }
    }
}
