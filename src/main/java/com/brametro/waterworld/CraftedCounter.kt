/*
 * Telemetry update that returns a copy with totalCrafted increased by one.
 */
package com.brametro.waterworld

internal object CraftedCounter : (TelemetryState) -> TelemetryState {
    override fun invoke(it: TelemetryState) = it.copy(totalCrafted = it.totalCrafted + 1)
}
