package com.brametro.waterworld

internal class SettingsTab1Transform(private val enabled: Boolean) : Function1<BotSettings, BotSettings>  {
    override fun invoke(s: BotSettings): BotSettings =
        s.copy(enableMergeModule = enabled)
}
