/*
 * Cycles a factory rule's preferred slot through -1, 0, 1, 2 and saves the changed copy by name.
 */
package com.brametro.waterworld

internal class FactoryRulePrefAction(
    val rule: FactoryCustomRule,
    val activity: MainActivity,
    val name: String,
) : Function0<Unit> {
    override fun invoke() {
        // Values outside the cycle, such as 5, go back to -1.
        val nextSlot = when (rule.preferredSlot) {
            -1 -> 0
            0 -> 1
            1 -> 2
            else -> -1
        }
        BotConfig.updateRule(activity, name, rule.copy(preferredSlot = nextSlot))
    }
}
