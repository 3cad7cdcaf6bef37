package com.brametro.waterworld

import android.graphics.Bitmap

// True once the screen shows progress: the queue grew, the selected stock rose,
// or a collectible tray appeared where there was none before.
internal class ProduceProgressCheck(
    private val engine: ProductionEngine,
    private val qBefore: QueueStatus,
    private val stockBefore: Int?,
    private val hadTrayBefore: Boolean
) : (Bitmap) -> Boolean {
    /**
     * Short-circuits left to right, so later screen reads run only when earlier checks fail. A
     * null stock reading, earlier or current, counts as no rise.
     */
    override fun invoke(im: Bitmap) = engine.vision.getQueueStatus(im).occupied > qBefore.occupied ||
        engine.vision.readSelectedStock(im).first.let { it != null && stockBefore != null && it > stockBefore } ||
        (!hadTrayBefore && engine.vision.hasCollectibleItems(im))
}
