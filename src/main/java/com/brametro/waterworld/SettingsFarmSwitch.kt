/*
 * Copies the settings, setting enableFarmModule to the flag given at construction.
 */
package com.brametro.waterworld

internal class SettingsFarmSwitch(private val enabled: Boolean) : Function1<BotSettings, BotSettings>  {
    override fun invoke(s: BotSettings): BotSettings =
        s.copy(enableFarmModule = enabled)
}
