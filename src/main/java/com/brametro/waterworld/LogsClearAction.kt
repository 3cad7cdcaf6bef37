/*
 * Callback with no arguments that empties BotLogger's log when invoked.
 */
package com.brametro.waterworld

internal object LogsClearAction : Function0<Unit> {
    override fun invoke() {
        BotLogger.clear()
    }
}
