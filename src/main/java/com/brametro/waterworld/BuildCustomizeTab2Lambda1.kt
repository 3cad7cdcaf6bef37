package com.brametro.waterworld

internal class BuildCustomizeTab2Lambda1(private val `$isChecked`: Boolean) : (BotSettings) -> BotSettings {
    /**
     * Applies the captured checkbox state. The previous enableAutoMerge value is ignored.
     */
    override fun invoke(it: BotSettings) = it.copy(enableMergeModule = `$isChecked`)
}
