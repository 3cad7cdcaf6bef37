/*
 * Copies the settings, setting enableMergeModule to the flag given at construction.
 */
package com.brametro.waterworld

internal class SettingsMergeSwitch(private val enabled: Boolean) : Function1<BotSettings, BotSettings>  {
    override fun invoke(s: BotSettings): BotSettings =
        s.copy(enableMergeModule = enabled)
}
