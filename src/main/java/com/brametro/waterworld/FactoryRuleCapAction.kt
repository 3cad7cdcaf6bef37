/*
 * Moves a factory rule's stock cap one step per call and saves the changed copy through BotConfig
 * under the rule's name.
 */
package com.brametro.waterworld

internal class FactoryRuleCapAction(
    val rule: FactoryCustomRule,
    val activity: MainActivity,
    val name: String,
) : Function0<Unit> {
    override fun invoke() {
        // Cycles the cap downwards: none -> 50 -> 45 -> 40 -> 30 -> none
        val next = when (rule.customTargetStock) {
            -1 -> 50
            50 -> 45
            45 -> 40
            40 -> 30
            else -> -1
        }
        // Any value outside the cycle, such as 35, goes back to -1.
        BotConfig.updateRule(activity, name, rule.copy(customTargetStock = next))
    }
}
