/*
 * Five status levels; declaration order fixes their ordinals and natural comparison order.
 */
package com.brametro.waterworld

enum class StatusLevel {
    FULL,
    ACTIVE,
    BLOCKED,
    DISABLED,
    IDLE
}
