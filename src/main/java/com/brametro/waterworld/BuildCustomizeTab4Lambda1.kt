package com.brametro.waterworld

internal object BuildCustomizeTab4Lambda1 : (BotSettings) -> BotSettings {
    /**
     * Only mergeSpeed changes, advanced by its own next().
     */
    override fun invoke(it: BotSettings) = it.copy(mergeSpeed = it.mergeSpeed.next())
}
