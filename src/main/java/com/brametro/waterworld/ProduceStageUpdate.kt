/*
 * Telemetry update that sets activeTaskTag to "produce", leaving other fields unchanged.
 */
package com.brametro.waterworld

internal object ProduceStageUpdate : (TelemetryState) -> TelemetryState {
    override fun invoke(it: TelemetryState) = it.copy(activeTaskTag = "produce")
}
