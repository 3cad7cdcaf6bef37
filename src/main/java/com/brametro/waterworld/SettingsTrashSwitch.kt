/*
 * Copies the settings, setting enableTrashModule to the flag given at construction.
 */
package com.brametro.waterworld

internal class SettingsTrashSwitch(private val enabled: Boolean) : Function1<BotSettings, BotSettings>  {
    override fun invoke(s: BotSettings): BotSettings =
        s.copy(enableTrashModule = enabled)
}
