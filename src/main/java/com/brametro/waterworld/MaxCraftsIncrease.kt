/*
 * Raises maxCraftsPerVisit by 5 but not above 80, so 78 becomes 80.
 */
package com.brametro.waterworld

internal object MaxCraftsIncrease : (BotSettings) -> BotSettings {
    override fun invoke(it: BotSettings) = it.copy(maxCraftsPerVisit = (it.maxCraftsPerVisit + 5).coerceAtMost(80))
}
