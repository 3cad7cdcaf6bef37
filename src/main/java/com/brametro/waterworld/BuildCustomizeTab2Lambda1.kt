package com.brametro.waterworld

private class BuildCustomizeTab2Lambda1(private val `$isChecked`: Boolean) : (BotSettings) -> BotSettings {
    /**
     * Applies the captured checkbox state. The previous enableAutoMerge value is ignored.
     */
    override fun invoke(it: BotSettings) = it.copy(enableAutoMerge = `$isChecked`)
}
