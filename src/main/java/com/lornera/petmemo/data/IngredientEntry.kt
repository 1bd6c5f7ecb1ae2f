/*
 * One ingredient with separate cat and dog safety ratings, plus portion and detail text.
 */
package com.lornera.petmemo.data

data class IngredientEntry(
    val id: String,
    val name: String,
    val category: String,
    val catSafety: IngredientSafety,
    val dogSafety: IngredientSafety,
    val portionTip: String,
    val detail: String,
)
