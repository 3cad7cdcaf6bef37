/*
 * Lowers targetStock by 5 but not below 5, so 8 becomes 5.
 */
package com.brametro.waterworld

internal object TargetStockDecrease : (BotSettings) -> BotSettings {
    override fun invoke(it: BotSettings) = it.copy(targetStock = (it.targetStock - 5).coerceAtLeast(5))
}
