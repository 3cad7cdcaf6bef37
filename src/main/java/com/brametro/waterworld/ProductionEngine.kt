package com.brametro.waterworld

import android.graphics.Bitmap
import android.os.SystemClock
import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

class ProductionEngine(
    private val frameSource      : FrameSource,
    internal val vision          : FactoryVision,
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
        BotTelemetry.update(TrayCollectedCounter)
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
        ) { vision.meanPixelDiff(currentTitle, vision.getTitlePixels(it)) > FactoryVision.TITLE_CHANGED_DIFF_THRESHOLD }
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
            compareBy(StockLookupSort(virtualStock), SlotIndexSort)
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
            val (changed, next) = ctx.tapAndWaitChange(bmp, pt, 1600L, 280L, predicate = FactoryScreenCheck(this))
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

    // Factory run loop: opening the factory screen, visiting each factory, reading queue and
    // stock state, selecting recipes, collecting finished trays and reporting status.

    // ── Factory Module ───────────────────────────────────────────────────

    /**
     * Visits each factory in turn. For every factory:
     * 1. Collect finished trays
     * 2. Scan the unlocked recipes for stock and missing materials
     * 3. Queue recipes into empty slots until the target stock or the craft limit is reached
     * 4. Report the factory snapshot and swipe to the next factory
     * @return visited factories to total crafts
     */
    private suspend fun runFactoryModule(ctx: ModuleContext): Pair<Int, Int> {
        val s = ctx.settings
        var bmp: Bitmap = frameSource.latestFrameCopy
            ?: throw IllegalStateException("Chưa nhận được khung hình màn hình.")

        try {
            // ── Navigate to Factory ──
            if (!vision.isFactoryScreen(bmp)) {
                onStatus("🏭 Đang mở Nhà Máy...")
                bmp = openFactoryFromBase(ctx, bmp)
            }

            // ── Factory Loop ──
            val firstTitle = vision.getTitlePixels(bmp)
            val maxFactories = s.maxFactoriesPerCycle
            var factoriesVisited = 0
            var totalCrafts = 0

            for (fi in 0 until maxFactories) {
                // Back at the first factory: every factory has been visited
                if (fi > 0 && vision.titlesAreSame(firstTitle, vision.getTitlePixels(bmp))) break

                val canonicalName = vision.identifyOrDiscoverFactory(bmp, true)
                val factoryName = shortenName(canonicalName)
                val rule = s.ruleFor(canonicalName)
                // A custom target counts only when it is 1..50, otherwise the global target
                // applies, and either is capped by maxStockCap. Custom 0 with global 25 and cap 20
                // gives 20; custom 8 gives 8.
                val targetStock = minOf(
                    if (rule.customTargetStock in 1..50) rule.customTargetStock else s.targetStock,
                    s.maxStockCap
                )

                onStatus("🏭 [${fi + 1}] $factoryName...")

                // Step 1: Collect finished trays first
                val (collected, afterCollect) = collectTrayIfReady(ctx, bmp, canonicalName)
                bmp = afterCollect
                var collectedAny = collected

                // Step 2: Get queue status and unlocked recipes
                val initQueue = vision.getQueueStatus(bmp)
                val unlockedRecipes = vision.getUnlockedRecipes(bmp)
                var crafts = 0
                var statusNote = ""
                var recipes: List<RecipeInfo> = emptyList()
                var level = StatusLevel.FULL

                if (!rule.enabled) {
                    statusNote = "đã tắt"
                    level = StatusLevel.DISABLED
                } else if (unlockedRecipes.isEmpty()) {
                    statusNote = "chưa mở"
                    level = StatusLevel.IDLE
                } else if (initQueue.empty == 0) {
                    val (stock, cap) = vision.readSelectedStock(bmp)
                    val missing = vision.hasRedMissingMaterial(bmp)
                    val selected = vision.getSelectedRecipeSlot(bmp, unlockedRecipes)
                    recipes = listOf(RecipeInfo(selected, stock, cap, missing))
                    statusNote = "đầy 6/6"
                    level = StatusLevel.FULL
                } else {
                    // Step 3: Scan every unlocked recipe, starting with the selected one
                    var selectedSlot = vision.getSelectedRecipeSlot(bmp, unlockedRecipes)
                    // The selected recipe is read first, so the first read needs no tap.
                    val scanOrder = listOf(selectedSlot) + unlockedRecipes.filter { it != selectedSlot }
                    val scanned = LinkedHashMap<Int, RecipeInfo>()
                    for (slot in scanOrder) {
                        if (slot != selectedSlot) {
                            bmp = selectRecipeSlot(ctx, bmp, slot, selectedSlot)
                            selectedSlot = slot
                        }
                        if (!vision.isFactoryScreen(bmp)) {
                            throw IllegalStateException("Thoát giao diện xưởng khi quét công thức!")
                        }
                        val (stock, cap) = vision.readSelectedStock(bmp)
                        val missing = vision.hasRedMissingMaterial(bmp)
                        scanned[slot] = RecipeInfo(slot, stock, cap, missing)
                    }
                    // Results are put back in unlocked order; scanned is keyed by slot.
                    recipes = unlockedRecipes.mapNotNull { scanned[it] }
                    // An unreadable stock is counted as maxStockCap, which is never below
                    // targetStock, so that recipe already looks stocked to the picker.
                    val virtualStock = recipes.associate { it.slotIdx to (it.stock ?: s.maxStockCap) }.toMutableMap()
                    var empty = initQueue.empty
                    var fastFillRounds = 0
                    var instantCrafts = 0

                    // Step 4: Queue recipes into the empty slots
                    while (true) {
                        if (crafts >= s.maxCraftsPerVisit) break

                        if (empty <= 0) {
                            // Fast items may finish within a moment and free a slot again
                            if (s.fillFastItems && crafts > 0 && fastFillRounds < 6) {
                                fastFillRounds++
                                delay(360L)
                                // A null frame keeps the current bitmap. The old one is recycled
                                // only when a fresh copy replaces it.
                                frameSource.latestFrameCopy?.let { fresh ->
                                    bmp.recycle()
                                    bmp = fresh
                                }
                                if (!vision.isFactoryScreen(bmp)) {
                                    var backOnFactory = false
                                    // Gives the screen up to 4 × 150 ms to return to the factory
                                    // before giving up.
                                    repeat(4) {
                                        delay(150L)
                                        frameSource.latestFrameCopy?.let { fresh ->
                                            bmp.recycle()
                                            bmp = fresh
                                            if (vision.isFactoryScreen(bmp)) backOnFactory = true
                                        }
                                    }
                                    if (!backOnFactory) {
                                        throw IllegalStateException("Màn hình lạ khi kiểm tra ô nhanh!")
                                    }
                                }
                                if (vision.hasCollectibleItems(bmp)) {
                                    val (c, afterFast) = collectTrayIfReady(ctx, bmp, canonicalName)
                                    bmp = afterFast
                                    collectedAny = collectedAny || c
                                }
                                val queue = vision.getQueueStatus(bmp)
                                if (queue.empty > 0) {
                                    empty = queue.empty
                                    val freshStock = vision.readSelectedStock(bmp).first
                                    if (freshStock != null) {
                                        // readSelectedStock reads only the selected recipe, so
                                        // only that entry is refreshed.
                                        recipes.firstOrNull { it.slotIdx == selectedSlot }?.let {
                                            it.stock = freshStock
                                            virtualStock[it.slotIdx] = freshStock
                                        }
                                    }
                                    // Loops back so the craft limit is checked again before
                                    // picking.
                                    continue
                                }
                            }
                            break
                        }

                        val next = pickNextRecipe(recipes, virtualStock, targetStock, rule.preferredSlot)
                        if (next == null) {
                            // Sets the note only if nothing was crafted. If any recipe still has
                            // materials, the stop is because every one reached the target.
                            if (crafts == 0) {
                                if (recipes.any { !it.missingMaterials }) {
                                    statusNote = "đạt kho $targetStock"
                                    level = StatusLevel.FULL
                                } else {
                                    statusNote = "thiếu NL [ĐỎ]"
                                    level = StatusLevel.BLOCKED
                                }
                            }
                            break
                        }
                        if (next.slotIdx != selectedSlot) {
                            bmp = selectRecipeSlot(ctx, bmp, next.slotIdx, selectedSlot)
                            selectedSlot = next.slotIdx
                        }

                        // Safety checks before tapping Produce
                        if (!vision.isFactoryScreen(bmp)) {
                            throw IllegalStateException("Phát hiện màn hình lạ trước khi bấm Sản Xuất!")
                        }
                        if (!vision.isProduceButtonSafeBlue(bmp)) {
                            throw IllegalStateException("Nút Sản Xuất đổi màu bất thường — dừng bảo vệ Kim Cương!")
                        }
                        // The flag is set before looping back so the next pick sees this recipe as
                        // blocked.
                        if (vision.hasRedMissingMaterial(bmp)) {
                            next.missingMaterials = true
                            continue
                        }
                        val (stock, cap) = vision.readSelectedStock(bmp)
                        if (stock == null || cap == null) {
                            next.missingMaterials = true
                            continue
                        }
                        // The target is limited by the recipe's own cap. Target 20 with cap 15
                        // stops at 15. The read value is stored so the next pick sees it.
                        if (stock >= minOf(targetStock, cap)) {
                            next.stock = stock
                            virtualStock[next.slotIdx] = stock
                            continue
                        }
                        val before = vision.getQueueStatus(bmp)
                        // The queue filled since the last count, so zeroing empty sends the loop
                        // to the fast-fill wait or out.
                        if (before.empty == 0) {
                            empty = 0
                            continue
                        }
                        // Sampled before the tap, so a tray that appears only afterwards counts as
                        // the tapped item finishing instantly.
                        val hadCollectible = vision.hasCollectibleItems(bmp)
                        val (_, afterTap) = ctx.tapAndWaitChange(
                            bmp, FactoryVision.PRODUCE_BTN, s.tapWaitTimeoutMs, 105L,
                            predicate = ProduceProgressCheck(this, before, stock, hadCollectible)
                        )
                        // The pre-tap frame is released once the frame after the change replaces
                        // it.
                        bmp.recycle()
                        bmp = afterTap
                        if (!vision.isFactoryScreen(bmp)) {
                            var backOnFactory = false
                            // Up to 4 × 140 ms for a popup after the tap to close before stopping.
                            repeat(4) {
                                delay(140L)
                                frameSource.latestFrameCopy?.let { fresh ->
                                    bmp.recycle()
                                    bmp = fresh
                                    if (vision.isFactoryScreen(bmp)) backOnFactory = true
                                }
                            }
                            if (!backOnFactory) {
                                throw IllegalStateException("Phát hiện popup lạ sau khi bấm Sản Xuất — dừng bảo vệ Kim Cương!")
                            }
                        }

                        val after = vision.getQueueStatus(bmp)
                        val newStock = vision.readSelectedStock(bmp).first
                        val queued = after.occupied > before.occupied
                        val stockRose = (newStock != null && newStock > stock) ||
                            (!hadCollectible && vision.hasCollectibleItems(bmp))

                        // A tap that changed nothing: a collectible tray is gathered and the free
                        // slot count re-read, otherwise the recipe is marked blocked.
                        if (!queued && !stockRose) {
                            // The tap had no effect: free the tray or treat the recipe as blocked
                            if (s.autoCollect && vision.hasCollectibleItems(bmp)) {
                                val (c, afterRetry) = collectTrayIfReady(ctx, bmp, canonicalName)
                                bmp = afterRetry
                                collectedAny = collectedAny || c
                                empty = vision.getQueueStatus(bmp).empty
                                continue
                            }
                            next.missingMaterials = true
                            continue
                        }

                        crafts++
                        totalCrafts++
                        BotTelemetry.update(CraftedCounter)

                        // The stock rose but no queue slot was taken, so the item finished without
                        // queuing.
                        if (stockRose && !queued) {
                            // Instant item: it went straight into the stock
                            if (newStock != null) {
                                virtualStock[next.slotIdx] = newStock
                                next.stock = newStock
                            } else {
                                // The stock could not be read after the tap, so the last known
                                // value is raised by one instead.
                                virtualStock[next.slotIdx] = (virtualStock[next.slotIdx] ?: stock) + 1
                            }
                            instantCrafts++
                            if (s.autoCollect && instantCrafts >= 5 && vision.hasCollectibleItems(bmp)) {
                                val (c, afterInstant) = collectTrayIfReady(ctx, bmp, canonicalName)
                                bmp = afterInstant
                                collectedAny = collectedAny || c
                                instantCrafts = 0
                            }
                        } else {
                            // A queued item is added to the virtual stock now, so later picks
                            // count output that is still in the queue.
                            virtualStock[next.slotIdx] = (virtualStock[next.slotIdx] ?: stock) + 1
                        }

                        empty = vision.getQueueStatus(bmp).empty
                        // The queue holds 6 slots, so 6 - empty is the occupied count.
                        onStatus("🏭 [${fi + 1}] $factoryName • +$crafts SP (${6 - empty}/6)")
                        if (vision.hasRedMissingMaterial(bmp)) next.missingMaterials = true
                    }

                    if (s.autoCollect && vision.hasCollectibleItems(bmp)) {
                        val (c, afterLoop) = collectTrayIfReady(ctx, bmp, canonicalName)
                        bmp = afterLoop
                        collectedAny = collectedAny || c
                    }
                }

                // Step 5: Report the factory snapshot
                val queue = vision.getQueueStatus(bmp)
                if (crafts > 0) {
                    // Any craft makes the level FULL or ACTIVE from the final queue count.
                    level = if (queue.occupied == 6) StatusLevel.FULL else StatusLevel.ACTIVE
                } else if (level == StatusLevel.FULL && queue.occupied < 6 && statusNote.isEmpty()) {
                    level = StatusLevel.IDLE
                }
                val recipesSummary = when {
                    recipes.isNotEmpty() -> recipes.joinToString(" • ", transform = RecipeSummaryFormatter)
                    !rule.enabled -> "Đã tắt"
                    else -> "—"
                }
                val result = StringBuilder()
                if (collectedAny) result.append("🧺 ")
                if (crafts > 0) {
                    result.append("+$crafts SP")
                } else {
                    // With no crafts and no note, the queue occupancy is shown instead.
                    result.append(statusNote.ifEmpty { if (queue.occupied == 6) "Đầy 6/6" else "${queue.occupied}/6" })
                }
                val resultText = result.toString()
                BotTelemetry.updateFactory(
                    FactorySnapshot(
                        canonicalName, factoryName, queue.occupied, recipesSummary,
                        resultText, level, crafts, collectedAny
                    )
                )
                factoriesVisited++
                BotLogger.log("[${fi + 1}] $canonicalName (${queue.occupied}/6) $recipesSummary -> $resultText")

                // Step 6: Next factory via swipe
                bmp = switchNextFactory(ctx, bmp, vision.getTitlePixels(bmp))
                if (!vision.isFactoryScreen(bmp)) {
                    throw IllegalStateException("Màn hình rời khỏi giao diện xưởng khi chuyển nhà máy!")
                }
            }

            return factoriesVisited to totalCrafts
        } finally {
            // Releases whichever frame is current on every exit, including the thrown errors.
            // Replaced frames are released where they are swapped.
            if (!bmp.isRecycled) bmp.recycle()
        }
    }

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

        val probe = frameSource.latestFrameCopy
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
            BotTelemetry.update(MergeCycleCompletedUpdate(sec))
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
                BotTelemetry.update(ProduceStageUpdate)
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
            BotTelemetry.update(CycleCompletedUpdate(sec))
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
            return factorySp + farmed + tradePortActions + salvageCollected + trashCollected
        } catch (e: CancellationException) {
            // The cancellation is rethrown so the coroutine still stops; the update only clears the
            // stage label.
            BotTelemetry.update(CycleCancelledUpdate)
            throw e
        } finally {
            // This clears the stage label on success, error or cancellation alike, even when no
            // branch set it.
            BotTelemetry.update(ResetLabelUpdate)
        }
    }
}
