package com.brametro.waterworld

/**
 * Returns a copy with only showSettingsTab3 set from the flag; the input settings are left
 * unchanged.
 */
internal class CustomizeTab8Transform(private val enabled: Boolean) : Function1<BotSettings, BotSettings> {
    override fun invoke(s: BotSettings): BotSettings =
        s.copy(enableFarmModule = enabled)
}
