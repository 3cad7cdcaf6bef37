package com.brametro.waterworld

internal class BuildCustomizeTab29Lambda1(private val `$isChecked`: Boolean) : (BotSettings) -> BotSettings {
    /**
     * Applies the captured checkbox state. The previous stopOnStuckEnabled value is ignored.
     */
    override fun invoke(it: BotSettings) = it.copy(fillFastItems = `$isChecked`)
}
