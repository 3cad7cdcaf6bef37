package com.brametro.waterworld

internal class CustomizeTradePortSwitch(private val flag: Boolean) : (BotSettings) -> BotSettings {
    /**
     * Uses the flag captured at construction and ignores the current enableTradePortModule.
     */
    override fun invoke(it: BotSettings) = it.copy(enableTradePortModule = flag)
}
