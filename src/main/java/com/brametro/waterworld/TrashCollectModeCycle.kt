/*
 * Returns a settings copy whose trashCollectMode is replaced by that mode's next() value.
 */
package com.brametro.waterworld

internal object TrashCollectModeCycle : (BotSettings) -> BotSettings {
    override fun invoke(it: BotSettings) = it.copy(trashCollectMode = it.trashCollectMode.next())
}
