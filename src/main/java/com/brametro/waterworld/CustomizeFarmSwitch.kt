package com.brametro.waterworld

/**
 * Returns a copy with only enableFarmModule set from the flag; the input settings are left
 * unchanged.
 */
internal class CustomizeFarmSwitch(private val enabled: Boolean) : Function1<BotSettings, BotSettings> {
    override fun invoke(s: BotSettings): BotSettings =
        s.copy(enableFarmModule = enabled)
}
