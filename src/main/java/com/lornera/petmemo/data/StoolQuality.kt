/*
 * Lists stool quality grades with display labels; fromName restores one by name, defaulting to
 * NORMAL.
 */
package com.lornera.petmemo.data

enum class StoolQuality(val label: String) {
    NORMAL("\u4fbf\u4fbf\u6210\u578b"),
    SOFT("\u8f7b\u5fae\u8f6f\u4fbf"),
    LOOSE("\u8f6f\u4fbf\u62c9\u7a00");

    companion object {
        fun fromName(raw: String): StoolQuality {
            return values().firstOrNull { it.name == raw } ?: NORMAL
        }
    }
}
