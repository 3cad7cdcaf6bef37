package com.brametro.waterworld

internal class CustomizeTrashSwitch(private val isChecked: Boolean) : (BotSettings) -> BotSettings {
    /**
     * Applies the checkbox state captured at construction. Other fields copy unchanged.
     */
    override fun invoke(it: BotSettings) = it.copy(enableTrashModule = isChecked)
}
