/*
 * Telemetry update that clears activeTaskTag to empty, leaving other fields unchanged.
 */
package com.brametro.waterworld

internal object CycleCancelledUpdate : (TelemetryState) -> TelemetryState {
    override fun invoke(it: TelemetryState) = it.copy(activeTaskTag = "")
}
