package com.brametro.waterworld

internal class CustomizeFillFastSwitch(private val isChecked: Boolean) : (BotSettings) -> BotSettings {
    /**
     * Applies the captured checkbox state. The previous fillFastItems value is ignored.
     */
    override fun invoke(it: BotSettings) = it.copy(fillFastItems = isChecked)
}
