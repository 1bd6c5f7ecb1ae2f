/*
 * Three safety levels, safe, caution and forbidden, each with a display label.
 */
package com.lornera.petmemo.data

enum class IngredientSafety(val label: String) {
    SAFE("宜食"),
    CAUTION("慎食"),
    DANGER("禁食"),
}
