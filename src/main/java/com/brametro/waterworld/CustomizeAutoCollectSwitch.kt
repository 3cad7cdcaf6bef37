package com.brametro.waterworld

internal class CustomizeAutoCollectSwitch(private val isChecked: Boolean) : (BotSettings) -> BotSettings {
    /**
     * Applies the captured checkbox state. The previous autoCollect value is ignored.
     */
    override fun invoke(it: BotSettings) = it.copy(autoCollect = isChecked)
}
