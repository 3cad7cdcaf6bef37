/*
 * Raises mergeMaxActionsPerCycle by 50 but not above 1000, so 980 becomes 1000.
 */
package com.brametro.waterworld

internal object MergeMaxActionsIncrease : (BotSettings) -> BotSettings {
    override fun invoke(it: BotSettings) = it.copy(mergeMaxActionsPerCycle = (it.mergeMaxActionsPerCycle + 50).coerceAtMost(1000))
}
