package com.brametro.waterworld

/**
 * Luật CÀI SẴN cho từng nhà máy (theo TÊN).
 *
 *   preferredSlot       : slot ưu tiên, -1 = KHÔNG ép.
 *   customTargetStock   : target riêng cho nhà máy này, -1 = không đặt.
 *
 * [enabled] = false ⇒ nhà máy này coi như KHÔNG CÓ luật.
 */
data class FactoryCustomRule(
    val enabled: Boolean = true,
    val preferredSlot: Int = -1,
    val customTargetStock: Int = -1
)
