/*
 * Per-slot recipe state; stock and cap are nullable, stock and missingMaterials mutable.
 */
package com.brametro.waterworld

data class RecipeInfo(
    val slotIdx: Int,
    var stock: Int?,
    val cap: Int?,
    var missingMaterials: Boolean
)
