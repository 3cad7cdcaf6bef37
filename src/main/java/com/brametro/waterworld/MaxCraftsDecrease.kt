/*
 * Lowers maxCraftsPerVisit by 5 but not below 6, so 9 becomes 6.
 */
package com.brametro.waterworld

internal object MaxCraftsDecrease : (BotSettings) -> BotSettings {
    override fun invoke(it: BotSettings) = it.copy(maxCraftsPerVisit = (it.maxCraftsPerVisit - 5).coerceAtLeast(6))
}
