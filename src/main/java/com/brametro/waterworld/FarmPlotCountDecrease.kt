package com.brametro.waterworld

/**
 * Stateless singleton that lowers farmPlotCount by one, never below one.
 */
internal object FarmPlotCountDecrease : Function1<BotSettings, BotSettings> {
    /**
     * For example, 3 becomes 2, while 1 stays 1 and 0 or negatives become 1.
     */
    override fun invoke(s: BotSettings): BotSettings =
        s.copy(farmPlotCount = (s.farmPlotCount - 1).coerceAtLeast(1))
}
