package com.brametro.waterworld

internal class CustomizeMergeSwitch(private val isChecked: Boolean) : (BotSettings) -> BotSettings {
    /**
     * Applies the captured checkbox state. The previous enableMergeModule value is ignored.
     */
    override fun invoke(it: BotSettings) = it.copy(enableMergeModule = isChecked)
}
