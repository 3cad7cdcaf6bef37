/*
 * Copies the settings, setting autoCheckUpdates to the flag given at construction.
 */
package com.brametro.waterworld

internal class SettingsAutoCheckUpdatesSwitch(private val enabled: Boolean) : Function1<BotSettings, BotSettings>  {
    override fun invoke(s: BotSettings): BotSettings =
        s.copy(autoCheckUpdates = enabled)
}
