package com.brametro.waterworld

internal object LoopIntervalIncrease : (BotSettings) -> BotSettings {
    /**
     * Steps up 5 seconds, capped at 600. For example, 598 becomes 600.
     */
    override fun invoke(it: BotSettings) = it.copy(loopIntervalSec = (it.loopIntervalSec + 5).coerceAtMost(600))
}
