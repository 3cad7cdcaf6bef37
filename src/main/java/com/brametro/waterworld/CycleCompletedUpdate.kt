/*
 * Ends a cycle in telemetry: clears activeTaskTag, adds one to cyclesCompleted, stores elapsedSec
 * as lastCycleSec.
 */
package com.brametro.waterworld

internal class CycleCompletedUpdate(private val elapsedSec: Double) : (TelemetryState) -> TelemetryState {
    override fun invoke(it: TelemetryState) = it.copy(
        activeTaskTag = "",
        cyclesCompleted = it.cyclesCompleted + 1,
        lastCycleSec = elapsedSec
    )
}
