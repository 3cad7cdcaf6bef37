package com.brametro.waterworld

import android.os.SystemClock
import java.util.concurrent.CancellationException

class ProductionEngine(
    private val frameSource: FrameSource,
    internal val vision: FactoryVision,
    private val settingsProvider: () -> BotSettings,
    private val onStatus: (String) -> Unit,
    private val mergeModule: MergeModule,
    private val farmModule: FarmModule,
    private val tradePortModule: TradePortModule,
    private val salvageModule: SalvageModule,
    private val trashCollectModule: TrashCollectModule
) {
    /**
     * Runs one cycle of the enabled modules, starting from the screen the game currently shows,
     * and returns the number of collected items.
     */
    suspend fun runSingleCycle(): Int {
        val s = settingsProvider()
        if (!s.enableMergeModule && !s.enableFactoryModule &&
            !s.enableFarmModule && !s.enableTradePortModule &&
            !s.enableSalvageModule && !s.enableTrashModule
        ) {
            throw IllegalStateException("Hãy bật ít nhất 1 chức năng trên thanh nổi (Hợp nhất / Sản xuất / Trục vớt / Nhặt rác)!")
        }

        val cycleStart = SystemClock.elapsedRealtime()
        val ctx = ModuleContext(frameSource, vision, s, onStatus)

        val probe = frameSource.getLatestFrameCopy()
            ?: error("Chưa nhận được khung hình màn hình.")
        val isMergeScreen = mergeModule.isMergeScreen(probe).first
        val isFarmScreen = vision.isFarmScreen(probe)
        val isFactoryScreen = vision.isFactoryScreen(probe)
        val isMainBaseScreen = vision.isMainBaseScreen(probe)
        val isSalvageScreen = vision.isSalvageScreen(probe)
        val isTrashScreen = vision.isTrashBoatScreen(probe)
        val isRewardPopupScreen = vision.isRewardPopupScreen(probe)
        // Every screen check reads this one frame so the results agree with each other; the copy
        // is recycled once the checks are done and is not used afterwards.
        probe.recycle()

        // The merge screen ends the cycle here, so no other module runs and the result is the
        // merge count alone.
        if (isMergeScreen) {
            if (!mergeModule.isEnabled(s)) {
                throw IllegalStateException("Đang ở màn hình Hợp Nhất — hãy bật nút 🧩 Hợp nhất trên thanh nổi!")
            }
            val merged = mergeModule.run(ctx)
            // Elapsed milliseconds become seconds, for example 12345 ms gives 12.3s in the
            // message.
            val sec = (SystemClock.elapsedRealtime() - cycleStart) / 1000.0
            BotTelemetry.update { it.copy(lastCycleSeconds = sec) }
            val msg = "Xong 🧩 Hợp Nhất (+$merged) (${"%.1f".format(sec)}s)"
            BotLogger.log("=== $msg ===")
            onStatus(msg)
            return merged
        }

        // A reward popup counts as an in-game screen, so the cycle goes on.
        if (!isFactoryScreen && !isFarmScreen && !isMainBaseScreen && !isSalvageScreen && !isTrashScreen && !isRewardPopupScreen) {
            error("Hãy vào game (Hợp Nhất, Căn Cứ, Nhà Máy, Nông Trại, Trục Vớt hoặc Tàu Nhặt Rác)!")
        }

        var factoriesDone = 0
        var factorySp = 0
        var farmed = 0
        var tradePortActions = 0
        var salvageCollected = 0
        var trashCollected = 0
        try {
            // Salvage or trash collecting runs first when the game already shows its screen.
            val salvageRunFirst = isSalvageScreen && salvageModule.isEnabled(s)
            // At most one of salvage and trash runs first; salvage wins when both screens match.
            val trashRunFirst = !salvageRunFirst && isTrashScreen && trashCollectModule.isEnabled(s)

            if (salvageRunFirst) {
                salvageCollected = salvageModule.run(ctx)
            } else if (trashRunFirst) {
                trashCollected = trashCollectModule.run(ctx)
            }

            if (s.enableFactoryModule || farmModule.isEnabled(s) || tradePortModule.isEnabled(s)) {
                BotTelemetry.update { it.copy(cycleInProgress = true) }
                when {
                    // When the game already shows the farm, farming runs before the factory so it
                    // starts from the current screen; otherwise the factory goes first.
                    isFarmScreen && farmModule.isEnabled(s) -> {
                        farmed = farmModule.run(ctx)
                        if (s.enableFactoryModule) {
                            val (factories, sp) = runFactoryModule(ctx)
                            factoriesDone = factories
                            factorySp = sp
                        }
                    }
                    else -> {
                        if (s.enableFactoryModule) {
                            val (factories, sp) = runFactoryModule(ctx)
                            factoriesDone = factories
                            factorySp = sp
                        }
                        if (farmModule.isEnabled(s)) {
                            farmed = farmModule.run(ctx)
                        }
                    }
                }
            }

            if (tradePortModule.isEnabled(s)) {
                tradePortActions = tradePortModule.run(ctx)
            }

            // The flags keep salvage and trash to one run each per cycle.
            if (!salvageRunFirst && salvageModule.isEnabled(s)) {
                salvageCollected = salvageModule.run(ctx)
            }
            if (!trashRunFirst && trashCollectModule.isEnabled(s)) {
                trashCollected = trashCollectModule.run(ctx)
            }

            val sec = (SystemClock.elapsedRealtime() - cycleStart) / 1000.0
            BotTelemetry.update { it.copy(lastCycleSeconds = sec) }
            val parts = buildList {
                if (factoriesDone > 0) add("🏭 $factoriesDone xưởng (+$factorySp SP)")
                if (farmed > 0) add("🌾 +$farmed")
                if (tradePortActions > 0) add("⚓ $tradePortActions")
                if (salvageCollected > 0) add("🤿 +$salvageCollected")
                if (trashCollected > 0) add("🧹 +$trashCollected")
            }
            val msg = if (parts.isNotEmpty()) {
                "Xong ${parts.joinToString(" • ")} (${"%.1f".format(sec)}s)"
            } else {
                "Hoàn tất chu kỳ (${"%.1f".format(sec)}s)"
            }
            BotLogger.log("=== $msg ===")
            onStatus(msg)
            // The total counts factory SP, not the number of factories done.
            val total = factorySp + farmed + tradePortActions + salvageCollected + trashCollected
            return total
        } catch (e: CancellationException) {
            // The cancellation is rethrown so the coroutine still stops; the flag only records it.
            BotTelemetry.update { it.copy(lastCycleCancelled = true) }
            throw e
        } finally {
            // This clears the in-progress flag on success, error or cancellation alike, even when
            // no branch set it.
            BotTelemetry.update { it.copy(cycleInProgress = false) }
        }
    }

}
