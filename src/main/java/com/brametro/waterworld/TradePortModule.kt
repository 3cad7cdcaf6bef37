/*
 * Automates one trade-port visit: from the main base screen, it opens the port only when a ready
 * badge shows, taps each blue deliver button, adds the count to telemetry, then closes the port.
 * One bitmap variable holds the current frame; every replacement recycles the old frame first, and
 * the finally block recycles whatever remains. It returns the number of deliver taps, or 0 when
 * any screen check fails.
 */
package com.brametro.waterworld

import android.graphics.Bitmap
import kotlinx.coroutines.delay

class TradePortModule : AutomationModule {
    override val id = "trade_port"
    override val displayName = "⚓ Cảng Thương Mại"

    override fun isEnabled(settings: BotSettings) = settings.enableTradePortModule

    override suspend fun run(ctx: ModuleContext): Int {
        val vision = ctx.vision
        // Throws before the try block, so there is no frame yet to recycle.
        var frame: Bitmap = ctx.frameSource.latestFrameCopy
            ?: throw IllegalStateException("Chưa nhận được khung hình.")
        var delivered = 0

        try {
            frame = ctx.ensureOnMainBase(frame)
            if (!vision.isMainBaseScreen(frame)) return 0

            if (!vision.hasTradePortReadyBadge(frame)) return 0

            ctx.onStatus("⚓ Kiểm tra Cảng Thương Mại...")

            val (opened, refreshed) = ctx.tapAndWaitChange(
                currentBmp = frame,
                refPoint = FactoryVision.SHORTCUT_TRADE_BTN,
                timeoutMs = 1_600L,
                settleMs = 280L,
                allowLeftShortcuts = true
            ) { vision.isTradePortScreen(it) }
            // Swapping in the frame returned after the tap keeps later checks on the current
            // screen.
            frame.recycle(); frame = refreshed

            if (!opened || !vision.isTradePortScreen(frame)) return 0

            // Each tap waits 450 ms and then takes a fresh frame if one exists; for example, two
            // blue buttons give delivered = 2.
            for (point in FactoryVision.TRADE_DELIVER_BTNS) {
                if (!vision.isTradePortScreen(frame)) break
                if (vision.isBlueDeliverButton(frame, point)) {
                    ctx.tapRef(frame, point, allowLeftShortcuts = true)
                    delivered++
                    delay(450L)
                    ctx.frameSource.latestFrameCopy?.let { frame.recycle(); frame = it }
                }
            }

            if (delivered > 0) {
                BotTelemetry.update { it.copy(totalDelivered = it.totalDelivered + delivered) }
                BotLogger.log("[Cảng Thương Mại] Đã bấm Giao Tất Cả ($delivered chuyến).")
            }

            if (vision.isTradePortScreen(frame)) {
                // Closes only if the port is still shown; the success flag is ignored.
                val (_, closeFrame) = ctx.tapAndWaitChange(
                    currentBmp = frame,
                    refPoint = FactoryVision.TRADE_CLOSE_BTN,
                    timeoutMs = 1_500L,
                    settleMs = 250L
                ) { !vision.isTradePortScreen(it) }
                frame.recycle(); frame = closeFrame
            }

            return delivered
        } finally {
            if (!frame.isRecycled) frame.recycle()
        }
    }
}
