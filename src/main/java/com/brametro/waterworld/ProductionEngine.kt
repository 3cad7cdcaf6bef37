package com.brametro.waterworld

import android.graphics.Bitmap

class ProductionEngine(
    private val frameSource      : FrameSource,
    private val vision           : FactoryVision,
    private val settingsProvider : () -> BotSettings,
    private val onStatus         : (String) -> Unit,
) {
    private val mergeModule        = MergeModule()
    private val farmModule         = FarmModule()
    private val tradePortModule    = TradePortModule()
    private val salvageModule      = SalvageModule()
    private val trashCollectModule = TrashCollectModule()

    /** Taps the collect tray when auto-collect is on and items are waiting; returns (collected, latest frame). */
    private suspend fun collectTrayIfReady(ctx: ModuleContext, bmp: Bitmap, factoryName: String): Pair<Boolean, Bitmap> {
        if (!ctx.settings.autoCollect || !vision.hasCollectibleItems(bmp)) return false to bmp
        val (_, after) = ctx.tapAndWaitChange(
            bmp, FactoryVision.COLLECT_TRAY_BTN, ctx.settings.tapWaitTimeoutMs, 220L
        ) { !vision.hasCollectibleItems(it) }
        // The input frame is recycled here, so after a collect the caller must use only the
        // returned frame. When nothing is collected, the same input frame comes back unrecycled.
        bmp.recycle()
        BotTelemetry.update { it.copy(traysCollected = it.traysCollected + 1) }
        BotLogger.log("  [Thu hoạch] Đã nhận khay tại $factoryName")
        return true to after
    }

    /** Selects a recipe slot and waits until the detail panel visibly changes. */
    private suspend fun selectRecipeSlot(ctx: ModuleContext, currentBmp: Bitmap, slotIdx: Int, currentSelected: Int): Bitmap {
        // Reselecting the current slot returns the same frame without tapping or recycling it.
        if (slotIdx == currentSelected) return currentBmp
        // Detail pixels are read before the tap because currentBmp is recycled once the tap
        // finishes.
        val prevDetail = vision.getDetailPixels(currentBmp)
        val (_, after) = ctx.tapAndWaitChange(
            currentBmp, vision.recipeSlotCenterRef(slotIdx), ctx.settings.tapWaitTimeoutMs, 60L
        ) { vision.meanPixelDiff(prevDetail, vision.getDetailPixels(it)) > 5.0 }
        currentBmp.recycle()
        return after
    }

    /** Moves to the next factory and waits until the title area changes. */
    private suspend fun switchNextFactory(ctx: ModuleContext, currentBmp: Bitmap, currentTitle: IntArray): Bitmap {
        val (_, after) = ctx.tapAndWaitChange(
            currentBmp, FactoryVision.NEXT_FACTORY_BTN, ctx.settings.switchWaitTimeoutMs, 95L
        ) { vision.meanPixelDiff(currentTitle, vision.getTitlePixels(it)) > 24.0 }
        currentBmp.recycle()
        return after
    }

    /**
     * Picks a recipe whose (virtual) stock is still below min(targetStock, cap).
     * The preferred slot wins if eligible; otherwise the lowest stock is chosen.
     */
    private fun pickNextRecipe(
        recipes       : List<RecipeInfo>,
        virtualStock  : Map<Int, Int>,
        targetStock   : Int,
        preferredSlot : Int,
    ): RecipeInfo? {
        val candidates = recipes.filter {
            // A slot with no virtual stock entry defaults to targetStock and so never qualifies.
            // Example: targetStock 10, cap 6, virtual 5 gives 5 < 6, so it is eligible; virtual 6
            // is not.
            !it.missingMaterials && it.stock != null && it.cap != null &&
                (virtualStock[it.slotIdx] ?: targetStock) < minOf(targetStock, it.cap)
        }
        if (candidates.isEmpty()) return null
        // A negative preferredSlot means there is no preference.
        if (preferredSlot >= 0) {
            candidates.firstOrNull { it.slotIdx == preferredSlot }?.let { return it }
        }
        // Ties on virtual stock go to the lowest slot index.
        return candidates.minWithOrNull(
            compareBy<RecipeInfo>({ virtualStock[it.slotIdx] ?: 0 }, { it.slotIdx })
        )
    }

    /**
     * "Xây Dựng Nhà Máy " must be stripped before "Nhà Máy ", or "Xây Dựng " would be left behind.
     */
    private fun shortenName(name: String): String =
        name.replace("Xây Dựng Nhà Máy ", "")
            .replace("Nhà Máy ", "")
            .replace("Xưởng ", "")

    /** Opens a factory screen starting from the main base, trying known factory positions in turn. */
    private suspend fun openFactoryFromBase(ctx: ModuleContext, startBmp: Bitmap): Bitmap {
        if (vision.isFactoryScreen(startBmp)) return startBmp
        var bmp = ctx.anchorCameraToHub(startBmp)
        if (!vision.isMainBaseScreen(bmp)) {
            throw IllegalStateException("Hãy ở màn hình chính Căn Cứ hoặc mở sẵn 1 nhà máy/Nông Trại!")
        }
        // Repeating the same point gives it a second attempt before the last position is tried.
        val tapPoints = listOf(
            FactoryVision.BASE_METAL_FACTORY_PT,
            FactoryVision.BASE_METAL_FACTORY_PT,
            PointInt(680, 1920),
        )
        for (pt in tapPoints) {
            if (vision.isFactoryScreen(bmp)) break
            val (changed, next) = ctx.tapAndWaitChange(bmp, pt, 1600L, 280L) { vision.isFactoryScreen(it) }
            // Each earlier frame is recycled, so only the latest one is ever returned.
            bmp.recycle()
            bmp = next
            if (changed && vision.isFactoryScreen(next)) break
        }
        if (!vision.isFactoryScreen(bmp)) {
            throw IllegalStateException("Không mở được xưởng tự động — hãy bấm vào 1 nhà máy bất kỳ!")
        }
        return bmp
    }
}
