/*
 * Lowers mergeMaxActionsPerCycle by 50 but not below 50, so 80 becomes 50.
 */
package com.brametro.waterworld

internal object MergeMaxActionsDecrease : (BotSettings) -> BotSettings {
    override fun invoke(it: BotSettings) = it.copy(mergeMaxActionsPerCycle = (it.mergeMaxActionsPerCycle - 50).coerceAtLeast(50))
}
