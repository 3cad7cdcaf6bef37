/*
 * Shortens trashBoatDurationSec by 15 but not below 15, so 20 becomes 15.
 */
package com.brametro.waterworld

internal object TrashBoatDurationDecrease : (BotSettings) -> BotSettings {
    override fun invoke(it: BotSettings) = it.copy(trashBoatDurationSec = (it.trashBoatDurationSec - 15).coerceAtLeast(15))
}
