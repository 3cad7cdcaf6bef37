package com.brametro.waterworld

internal class BuildCustomizeTab7Lambda1(private val `$isChecked`: Boolean) : (BotSettings) -> BotSettings {
    /**
     * Applies the captured checkbox state. The previous enableAutoCombine value is ignored.
     */
    override fun invoke(it: BotSettings) = it.copy(enableFactoryModule = `$isChecked`)
}
