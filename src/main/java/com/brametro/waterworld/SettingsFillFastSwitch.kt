/*
 * Copies the settings, setting fillFastItems to the flag given at construction.
 */
package com.brametro.waterworld

internal class SettingsFillFastSwitch(private val enabled: Boolean) : Function1<BotSettings, BotSettings>  {
    override fun invoke(s: BotSettings): BotSettings =
        s.copy(fillFastItems = enabled)
}
