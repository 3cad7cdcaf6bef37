/*
 * Returns a settings copy whose mergeSpeed steps to the next speed, with TURBO wrapping to SAFE.
 */
package com.brametro.waterworld

internal object MergeSpeedCycle : (BotSettings) -> BotSettings {
    override fun invoke(it: BotSettings) = it.copy(mergeSpeed = it.mergeSpeed.next())
}
