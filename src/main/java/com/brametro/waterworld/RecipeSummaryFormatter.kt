/*
 * Formats a recipe as one-based slot plus stock/cap: slotIdx 0 with 3/10 gives "Ô1:3/10"; a null
 * stock or cap gives "?".
 */
package com.brametro.waterworld

internal object RecipeSummaryFormatter : (RecipeInfo) -> CharSequence {
    override fun invoke(r: RecipeInfo) = buildString {
        val s = if (r.stock != null && r.cap != null) "${r.stock}/${r.cap}" else "?"
        append("Ô${r.slotIdx + 1}:$s")
        if (r.missingMaterials) append("[ĐỎ]")
    }
}
