/*
 * Sort key by virtual stock for the recipe's slot; slots absent from the map get Int.MAX_VALUE,
 * sorting last.
 */
package com.brametro.waterworld

internal class StockLookupSort(private val virtualStock: Map<Int, Int>) : (RecipeInfo) -> Comparable<*> {
    override fun invoke(it: RecipeInfo) = virtualStock[it.slotIdx] ?: Int.MAX_VALUE
}
