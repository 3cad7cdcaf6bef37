package com.brametro.waterworld

import android.graphics.Bitmap
import kotlinx.coroutines.delay

/**
 * Nông Trại: từ căn cứ mở ruộng, gặt các ô chín bằng liềm, gieo các ô đất trống bằng hạt
 * giống đã chọn rồi quay về căn cứ.
 */
class FarmModule : AutomationModule {
    override val id = "farm"
    override val displayName = "🌾 Nông Trại"

    override fun isEnabled(settings: BotSettings) = settings.enableFarmModule

    override suspend fun run(ctx: ModuleContext): Int {
        val vision = ctx.vision
        val s = ctx.settings
        var f: Bitmap = ctx.frameSource.latestFrameCopy
            ?: throw IllegalStateException("Chưa nhận được khung hình.")
        try {
            if (!vision.isFarmScreen(f)) {
                ctx.onStatus("🌾 Đang mở Nông Trại...")
                f = ctx.anchorCameraToHub(f)
                if (!vision.isMainBaseScreen(f)) {
                    BotLogger.log("[Nông Trại] Không về được Căn Cứ chính — bỏ qua lượt này.")
                    return 0
                }
                val (opened, nf) = ctx.tapAndWaitChange(
                    f, FactoryVision.BASE_FARM_PLOT_ANCHOR_PT, 1_800L, 350L
                ) { vision.isFarmScreen(it) }
                f.recycle(); f = nf
                if (!opened || !vision.isFarmScreen(f)) {
                    BotLogger.log("[Nông Trại] Không mở được Nông Trại.")
                    return 0
                }
            }

            val plots = FactoryVision.FARM_PLOT_CENTERS.take(s.farmPlotCount)
            var states = plots.map { vision.classifyFarmPlot(f, it) }
            val ripe = plots.filterIndexed { i, _ -> states[i] == FarmPlotState.RIPE }
            var harvested = 0
            var planted = 0

            if (ripe.isNotEmpty()) {
                ctx.onStatus("🌾 Thu hoạch ${ripe.size} ô...")
                val (harvestMode, nf) = ctx.tapAndWaitChange(f, ripe[0], 1_500L, 250L) { vision.isFarmHarvestMode(it) }
                f.recycle(); f = nf
                if (harvestMode) {
                    if (ctx.dragRefPoints(f, listOf(FactoryVision.FARM_SICKLE_PT) + ripe, 300L + 200L * ripe.size)) harvested = ripe.size
                    delay(500L)
                    ctx.frameSource.latestFrameCopy?.let { f.recycle(); f = it }
                    // Các ô vừa gặt thành đất trống: đọc lại ruộng để gieo luôn trong lượt này.
                    states = plots.map { vision.classifyFarmPlot(f, it) }
                }
            }
            val empty = plots.filterIndexed { i, _ -> states[i] == FarmPlotState.EMPTY_SOIL }
            val growing = states.count { it == FarmPlotState.GROWING }

            if (empty.isNotEmpty()) {
                ctx.onStatus("🌾 Gieo trồng ${empty.size} ô...")
                val (plantMode, nf) = ctx.tapAndWaitChange(f, empty[0], 1_500L, 250L) { vision.isFarmPlantMode(it) }
                f.recycle(); f = nf
                if (plantMode) {
                    val seeds = vision.getAvailableSeedSlots(f)
                    val slot = if (s.farmPreferredSeedSlot in seeds) s.farmPreferredSeedSlot else seeds.firstOrNull()
                    if (slot == null) {
                        BotLogger.log("[Nông Trại] Không còn hạt giống dùng được — không gieo trồng.")
                    } else {
                        if (ctx.dragRefPoints(f, listOf(vision.farmSeedCenterRef(slot)) + empty, 300L + 200L * empty.size)) planted = empty.size
                        delay(500L)
                        ctx.frameSource.latestFrameCopy?.let { f.recycle(); f = it }
                    }
                }
            }

            val summary = "Gặt $harvested • Trồng $planted • Đang lớn $growing/${plots.size}"
            BotTelemetry.update {
                it.copy(
                    totalPlanted = it.totalPlanted + planted,
                    farm = FarmSnapshot(
                        plotsTotal = plots.size,
                        plotsGrowing = growing,
                        plotsEmpty = empty.size - planted,
                        plantedTotal = it.farm.plantedTotal + planted,
                        harvestedTotal = it.farm.harvestedTotal + harvested,
                        lastSummary = summary
                    )
                )
            }
            BotLogger.log("[Nông Trại] $summary")

            f = ctx.ensureOnMainBase(f)
            return planted + harvested
        } finally {
            if (!f.isRecycled) f.recycle()
        }
    }
}
