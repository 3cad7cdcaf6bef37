/*
 * Copies the settings, setting enableFactoryModule to the flag given at construction.
 */
package com.brametro.waterworld

internal class SettingsFactorySwitch(private val enabled: Boolean) : Function1<BotSettings, BotSettings>  {
    override fun invoke(s: BotSettings): BotSettings =
        s.copy(enableFactoryModule = enabled)
}
