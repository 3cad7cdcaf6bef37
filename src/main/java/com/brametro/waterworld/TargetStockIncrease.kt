/*
 * Raises targetStock by 5 but not above 50, so 47 becomes 50.
 */
package com.brametro.waterworld

internal object TargetStockIncrease : (BotSettings) -> BotSettings {
    override fun invoke(it: BotSettings) = it.copy(targetStock = (it.targetStock + 5).coerceAtMost(50))
}
