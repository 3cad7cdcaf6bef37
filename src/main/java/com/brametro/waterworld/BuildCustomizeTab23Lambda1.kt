package com.brametro.waterworld

internal object BuildCustomizeTab23Lambda1 : (BotSettings) -> BotSettings {
    /**
     * Steps down 5 seconds with a floor of 5. For example, 8 becomes 5.
     */
    override fun invoke(it: BotSettings) = it.copy(loopIntervalSec = (it.loopIntervalSec - 5).coerceAtLeast(5))
}
