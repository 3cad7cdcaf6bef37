package com.brametro.waterworld

internal class SettingsTab3Transform(private val enabled: Boolean) : Function1<BotSettings, BotSettings>  {
    override fun invoke(s: BotSettings): BotSettings =
        s.copy(enableFarmModule = enabled)
}
