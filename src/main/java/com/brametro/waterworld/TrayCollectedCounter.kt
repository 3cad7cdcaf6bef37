/*
 * Telemetry update that returns a copy with totalCollected increased by one.
 */
package com.brametro.waterworld

internal object TrayCollectedCounter : (TelemetryState) -> TelemetryState {
    override fun invoke(it: TelemetryState) = it.copy(totalCollected = it.totalCollected + 1)
}
