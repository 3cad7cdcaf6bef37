package com.brametro.waterworld

internal class CustomizeAutoCheckUpdatesSwitch(private val enabled: Boolean) : (BotSettings) -> BotSettings {
    /**
     * Applies the captured enabled state. Other fields copy unchanged.
     */
    override fun invoke(it: BotSettings) = it.copy(autoCheckUpdates = enabled)
}
