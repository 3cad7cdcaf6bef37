package com.brametro.waterworld

internal class LoopIntervalChip(private val sec: Int) : (BotSettings) -> BotSettings {
    /**
     * Sets the chip's seconds directly, with no clamp to the 5..600 range the stepper buttons
     * keep.
     */
    override fun invoke(it: BotSettings) = it.copy(loopIntervalSec = sec)
}
