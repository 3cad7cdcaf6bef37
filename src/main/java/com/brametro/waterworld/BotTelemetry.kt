/*
 * Keeps one telemetry state value behind this object's lock and replaces it wholesale on each
 * change. update and updateFactory notify every listener inside the lock, and addListener
 * immediately delivers the current snapshot.
 */
package com.brametro.waterworld

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Process-wide, in-memory telemetry state; listeners are notified on every change.
 */
object BotTelemetry {

    /**
     * Copy-on-write lets addListener and removeListener run without the lock while notification
     * iterates.
     */
    private val listeners = CopyOnWriteArrayList<(TelemetryState) -> Unit>()
    private var state = TelemetryState()

    @Synchronized
    fun snapshot(): TelemetryState = state

    @Synchronized
    fun update(transform: (TelemetryState) -> TelemetryState) {
        state = transform(state)
        listeners.forEach { it(state) }
    }

    @Synchronized
    fun updateFactory(snap: FactorySnapshot) {
        // Copying leaves earlier snapshots unchanged; re-adding an existing name keeps its
        // original position.
        val map = LinkedHashMap(state.factories)
        map[snap.name] = snap
        state = state.copy(factories = map)
        listeners.forEach { it(state) }
    }

    fun addListener(listener: (TelemetryState) -> Unit) {
        listeners.add(listener)
        listener(snapshot())
    }

    fun removeListener(listener: (TelemetryState) -> Unit) {
        listeners.remove(listener)
    }
}
