/*
 * Copies the settings, setting autoCollect to the flag given at construction.
 */
package com.brametro.waterworld

internal class SettingsAutoCollectSwitch(private val enabled: Boolean) : Function1<BotSettings, BotSettings>  {
    override fun invoke(s: BotSettings): BotSettings =
        s.copy(autoCollect = enabled)
}
