package com.brametro.waterworld

internal class SettingsTab4Transform(private val enabled: Boolean) : Function1<BotSettings, BotSettings>  {
    override fun invoke(s: BotSettings): BotSettings =
        s.copy(enableTradePortModule = enabled)
}
