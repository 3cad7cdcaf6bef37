/*
 * Sort key ordering recipes by slotIdx, so a sortedBy lists them slot by slot.
 */
package com.brametro.waterworld

internal object SlotIndexSort : (RecipeInfo) -> Comparable<*> {
    override fun invoke(it: RecipeInfo) = it.slotIdx
}
