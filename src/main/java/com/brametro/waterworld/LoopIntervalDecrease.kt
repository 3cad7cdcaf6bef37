package com.brametro.waterworld

internal object LoopIntervalDecrease : (BotSettings) -> BotSettings {
    /**
     * Steps down 5 seconds with a floor of 5. For example, 8 becomes 5.
     */
    override fun invoke(it: BotSettings) = it.copy(loopIntervalSec = (it.loopIntervalSec - 5).coerceAtLeast(5))
}
