/*
 * Queue reading: occupied and empty slot counts plus a per-slot occupied flag.
 */
package com.brametro.waterworld

data class QueueStatus(
    val occupied: Int,
    val empty: Int,
    val slotOccupied: BooleanArray
)
