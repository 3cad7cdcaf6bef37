package com.brametro.waterworld

internal class CustomizeFactorySwitch(private val isChecked: Boolean) : (BotSettings) -> BotSettings {
    /**
     * Applies the captured checkbox state. The previous enableFactoryModule value is ignored.
     */
    override fun invoke(it: BotSettings) = it.copy(enableFactoryModule = isChecked)
}
