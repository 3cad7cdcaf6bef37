package com.brametro.waterworld

internal object FarmPlotCountIncrease : (BotSettings) -> BotSettings {
    /**
     * Adds one plot, capped at 6. A stored value above 6 is also pulled down to 6.
     */
    override fun invoke(it: BotSettings) = it.copy(farmPlotCount = (it.farmPlotCount + 1).coerceAtMost(6))
}
