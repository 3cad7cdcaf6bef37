package com.brametro.waterworld

internal class BuildCustomizeTab28Lambda1(private val `$isChecked`: Boolean) : (BotSettings) -> BotSettings {
    /**
     * Applies the captured checkbox state. The previous stopGoalEnabled value is ignored.
     */
    override fun invoke(it: BotSettings) = it.copy(autoCollect = `$isChecked`)
}
