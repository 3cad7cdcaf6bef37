/*
 * Lengthens trashBoatDurationSec by 15 but not above 180, so 170 becomes 180.
 */
package com.brametro.waterworld

internal object TrashBoatDurationIncrease : (BotSettings) -> BotSettings {
    override fun invoke(it: BotSettings) = it.copy(trashBoatDurationSec = (it.trashBoatDurationSec + 15).coerceAtMost(180))
}
