package com.brametro.waterworld

internal object FarmSeedSlotCycle : (BotSettings) -> BotSettings {
    /**
     * Cycles the slot -1 → 0 → 1 → 2 → 3 → -1. Any value outside -1..3 resets to -1.
     */
    override fun invoke(it: BotSettings) = it.copy(farmPreferredSeedSlot = when (it.farmPreferredSeedSlot) {
                                    -1 -> 0
                                    0 -> 1
                                    1 -> 2
                                    2 -> 3
                                    else -> -1
                                })
}
