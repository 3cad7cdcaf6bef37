package com.brametro.waterworld

internal class SettingsTab2Transform(private val enabled: Boolean) : Function1<BotSettings, BotSettings>  {
    override fun invoke(s: BotSettings): BotSettings =
        s.copy(enableFactoryModule = enabled)
}
