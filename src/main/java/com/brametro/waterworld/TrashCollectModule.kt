/*
 * Automates two trash-collection routines around the main base and reports their combined action
 * count to telemetry. run picks which routines to call from the configured mode, sums their counts
 * and writes a summary string. runTrashBoat navigates to the trash boat screen and starts it with
 * the auto button or a drag. It then polls frames until a time limit, a shark-end prompt or two
 * consecutive off-screen frames, and backs out. runOceanDebrisSweep inspects two camera views and
 * hands each to tapFloatingTrashInView, which taps up to four detected points. Each routine holds
 * one Bitmap frame at a time, recycles the old frame when it takes a newer copy from the frame
 * source, and recycles the last one in a finally block.
 */
package com.brametro.waterworld

import android.graphics.Bitmap
import android.os.SystemClock
import kotlinx.coroutines.delay

/**
 * Handles the Trash Boat event and floating ocean trash collection around the
 * main base.
 */
class TrashCollectModule : AutomationModule {
    override val id = "trash"
    override val displayName = "🧹 Nhặt Rác"

    override fun isEnabled(settings: BotSettings) = settings.enableTrashModule

    override suspend fun run(ctx: ModuleContext): Int {
        val mode = ctx.settings.trashCollectMode
        BotTelemetry.update {
            it.copy(activeTaskTag = "trash")
        }
        // A count stays at zero for any routine the mode skips, so BOAT_ONLY with a completed boat
        // run gives actions = 1 + 0 = 1.
        var boatActions = 0
        if (mode == TrashCollectMode.BOTH || mode == TrashCollectMode.BOAT_ONLY) {
            boatActions = runTrashBoat(ctx)
        }
        var oceanActions = 0
        if (mode == TrashCollectMode.BOTH || mode == TrashCollectMode.OCEAN_ONLY) {
            oceanActions = runOceanDebrisSweep(ctx)
        }
        val actions = boatActions + oceanActions
        // The summary lists only the non-zero parts, joined with a bullet. If both are zero, for
        // example ocean mode with nothing tapped, it falls back to a label naming the mode.
        val summary = buildString {
            if (boatActions > 0) append("🚤 Tàu rác +$boatActions")
            if (oceanActions > 0) {
                if (isNotEmpty()) append(" • ")
                append("🌊 Quanh đảo +$oceanActions")
            }
            if (isEmpty()) {
                append("Đã quét (${mode.shortLabel})")
            }
        }
        // The total grows by the combined count, so a run returning 0 leaves it unchanged but
        // still replaces the summary.
        BotTelemetry.update {
            it.copy(
                totalTrashCollected = it.totalTrashCollected + actions,
                trashSummary = summary
            )
        }
        return actions
    }

    /**
     * Returns 1 when the boat screen was reached and either a session ran or a shark end was
     * pressed, and 0 when the screen could not be opened. It throws if no frame has arrived yet.
     */
    private suspend fun runTrashBoat(ctx: ModuleContext): Int {
        val vision = ctx.vision
        val settings = ctx.settings

        ctx.onStatus("🧹 Đang tới bến Tàu Nhặt Rác...")
        var frame = ctx.frameSource.latestFrameCopy
            ?: error("Chưa nhận được khung hình.")

        try {
            // First attempt: from the main base, tap the circular action button and wait up to
            // 2200 ms for the boat screen. If nothing changed and the base is no longer showing,
            // return to the base.
            if (!vision.isTrashBoatScreen(frame)) {
                val entry = vision.findCircularActionButton(frame)
                if (entry != null && vision.isMainBaseScreen(frame)) {
                    val (changed, newer) = ctx.tapAndWaitChange(
                        frame, entry, 2_200L, 700L, allowLeftShortcuts = true
                    ) { vision.isTrashBoatScreen(it) }
                    frame.recycle()
                    frame = newer
                    if (!changed && !vision.isMainBaseScreen(frame)) {
                        frame = ctx.ensureOnMainBase(frame)
                    }
                }
            }

            if (!vision.isTrashBoatScreen(frame)) {
                // A base view without the yellow dock anchor is treated as not ready, so the
                // camera is panned toward the dock before any tapping.
                val baseReady = vision.isMainBaseScreen(frame) &&
                    vision.findYellowTrashDockAnchor(frame) != null
                if (!baseReady) {
                    frame = ctx.panToTrashBoatDock(frame)
                }
                if (!vision.isMainBaseScreen(frame)) {
                    BotLogger.log("[Tàu Nhặt Rác] Không về được Căn Cứ chính — bỏ qua lượt này.")
                    return 0
                }

                // Fixed dock tap spots, plus one derived from the yellow dock anchor (clamped to the screen).
                val dock = vision.findYellowTrashDockAnchor(frame)
                val attempts = buildList {
                    add(PointInt(560, 1320))
                    add(PointInt(730, 1210))
                    if (dock != null) {
                        // Worked example: an anchor at (950, 1600) gives (940, 1720), which is
                        // clamped to (900, 1650). Spots are tried in list order and the loop stops
                        // once the boat screen shows.
                        add(PointInt((dock.x - 10).coerceIn(180, 900), (dock.y + 120).coerceIn(450, 1650)))
                    }
                    add(PointInt(450, 1280))
                }
                for (tap in attempts) {
                    if (vision.isTrashBoatScreen(frame)) break
                    ctx.tapRef(frame, tap, allowLeftShortcuts = true)
                    delay(800L)
                    // Swaps to the newest frame only when one exists, recycling the old one.
                    // Otherwise the same frame is checked again.
                    ctx.frameSource.latestFrameCopy?.let { frame.recycle(); frame = it }
                    // A circular button after a dock tap is pressed as a confirm. It may lead to
                    // the boat screen or to a salvage screen; the salvage screen is left for the
                    // base so the next spot can be tried.
                    val confirm = vision.findCircularActionButton(frame)
                    if (confirm != null) {
                        val (changed, newer) = ctx.tapAndWaitChange(
                            frame, confirm, 2_400L, 700L, allowLeftShortcuts = true
                        ) { vision.isTrashBoatScreen(it) || vision.isSalvageScreen(it) }
                        frame.recycle()
                        frame = newer
                        if (changed && vision.isTrashBoatScreen(frame)) break
                        if (vision.isSalvageScreen(frame)) {
                            frame = ctx.ensureOnMainBase(frame)
                        }
                    }
                }
            }

            if (!vision.isTrashBoatScreen(frame)) {
                BotLogger.log("[Tàu Nhặt Rác] Không mở được màn hình Tàu Nhặt Rác.")
                return 0
            }

            // A shark-end prompt already visible on entry is pressed at once and its reward
            // dismissed. This counts as one action without running the timed session.
            if (vision.isTrashBoatSharkEndVisible(frame)) {
                ctx.onStatus("🧹 Phát hiện cá mập — bấm Kết Thúc...")
                val (_, resolved) = ctx.tapAndWaitChange(
                    frame, FactoryVision.MINIGAME_END_BTN,
                    2_200L, 600L, allowLeftShortcuts = true
                ) { !vision.isTrashBoatScreen(it) }
                frame.recycle()
                frame = ctx.dismissRewardIfShowing(resolved)
                BotLogger.log("[Tàu Nhặt Rác] Đã bấm Kết Thúc (Cá Mập) và nhận đồ.")
                return 1
            }

            // When auto is unlocked, a single tap starts it; otherwise a 1.2 s drag between two
            // fixed points is issued instead.
            if (vision.isAutoGearUnlocked(frame)) {
                ctx.onStatus("🧹 Tàu Nhặt Rác: Bật Tự Động...")
                ctx.tapRef(frame, FactoryVision.MINIGAME_AUTO_BTN, allowLeftShortcuts = true)
                delay(450L)
            } else {
                ctx.dragRefPoints(
                    frame,
                    listOf(PointInt(540, 1400), PointInt(760, 1260)),
                    durationMs = 1_200L
                )
            }

            // The setting is clamped to 15..180 seconds, so 10 becomes 15000 ms and 300 becomes
            // 180000 ms.
            val durationMs = settings.trashBoatDurationSec.coerceIn(15, 180) * 1_000L
            val started = SystemClock.elapsedRealtime()
            var sharkFound = false
            var misses = 0

            // The limit is checked before each 1.2 s wait, so the loop can run past the limit by
            // up to one interval.
            while (SystemClock.elapsedRealtime() - started < durationMs) {
                delay(1_200L)
                ctx.frameSource.latestFrameCopy?.let { frame.recycle(); frame = it }
                // One off-screen frame is tolerated. A second consecutive miss ends the session
                // early, and any on-screen frame resets the count.
                if (!vision.isTrashBoatScreen(frame)) {
                    misses++
                    if (misses >= 2) break
                    continue
                }
                misses = 0

                // A shark-end prompt during the session is pressed and stops polling. If the wait
                // saw the screen change, the back tap below is skipped.
                if (vision.isTrashBoatSharkEndVisible(frame)) {
                    ctx.onStatus("🧹 Phát hiện Cá Mập — bấm Kết Thúc...")
                    val (_, resolved) = ctx.tapAndWaitChange(
                        frame, FactoryVision.MINIGAME_END_BTN,
                        2_200L, 600L, allowLeftShortcuts = true
                    ) { !vision.isTrashBoatScreen(it) }
                    frame.recycle()
                    frame = resolved
                    sharkFound = true
                    break
                }

                // Remaining time is floored to whole seconds and never shown as negative. For
                // example, a 30000 ms limit with 12500 ms elapsed shows 17 s.
                val remaining = ((durationMs - (SystemClock.elapsedRealtime() - started)) / 1_000L).coerceAtLeast(0L)
                ctx.onStatus("🧹 Tàu Nhặt Rác (Tự Động) • còn ${remaining}s")
            }

            // Leaves through the back button whenever the boat screen still shows, for example
            // after a timeout.
            if (vision.isTrashBoatScreen(frame)) {
                val (_, resolved) = ctx.tapAndWaitChange(
                    frame, FactoryVision.BACK_BTN, 2_200L, 700L
                ) { !vision.isTrashBoatScreen(it) }
                frame.recycle()
                frame = resolved
            }

            // Reward dismissal runs on every path out of the session, whether or not a shark
            // appeared.
            frame = ctx.dismissRewardIfShowing(frame)

            // Elapsed time includes the back tap and the reward dismissal, not only the polling.
            val elapsedSec = ((SystemClock.elapsedRealtime() - started) / 1_000L).toInt()

            if (sharkFound) {
                BotLogger.log("[Tàu Nhặt Rác] Cá mập xuất hiện sau ${elapsedSec}s — đã Kết Thúc & nhận đồ!")
            } else {
                BotLogger.log("[Tàu Nhặt Rác] Đã chạy Tự Động ${elapsedSec}s và thu gom tài nguyên!")
            }
            // Any completed session counts as exactly one action, regardless of what was
            // collected.
            return 1
        } finally {
            // Checks isRecycled so that a frame already recycled on some path is not recycled
            // again.
            if (!frame.isRecycled) frame.recycle()
        }
    }

    /**
     * Counts taps on floating trash across two views: the current base view, then the view reached
     * by anchoring to the hub and dragging from (240, 1100) to (860, 1100) over 850 ms.
     */
    private suspend fun runOceanDebrisSweep(ctx: ModuleContext): Int {
        val vision = ctx.vision
        ctx.onStatus("🌊 Quét rác nổi xung quanh công trình...")
        var frame = ctx.frameSource.latestFrameCopy
            ?: error("Chưa nhận được khung hình.")

        try {
            frame = ctx.ensureOnMainBase(frame)
            // Returns 0 without tapping when the base cannot be reached.
            if (!vision.isMainBaseScreen(frame)) return 0

            var actions = 0
            val (pass1, next1) = tapFloatingTrashInView(ctx, frame, "Bến tàu")
            frame = next1
            actions += pass1

            // The second pass runs only if the base still shows after re-anchoring the camera, and
            // its count is added to the first pass.
            frame = ctx.anchorCameraToHub(frame)
            if (vision.isMainBaseScreen(frame)) {
                frame = ctx.panZeroInertia(
                    frame, PointInt(240, 1100), PointInt(860, 1100), 850L
                )
                val (pass2, next2) = tapFloatingTrashInView(ctx, frame, "Biển phía trái")
                frame = next2
                actions += pass2
            }

            if (actions > 0) {
                BotLogger.log("[Rác Quanh Đảo] Đã chạm thu gom $actions cụm rác / phao nổi!")
            } else {
                BotLogger.log("[Rác Quanh Đảo] Không thấy rác nổi mới xung quanh công trình.")
            }
            return actions
        } finally {
            if (!frame.isRecycled) frame.recycle()
        }
    }

    /**
     * Returns the number of points whose tap sequence ended back on the main base, together with
     * the current frame. The caller must continue with the returned frame, since startBmp may have
     * been recycled by then.
     */
    private suspend fun tapFloatingTrashInView(
        ctx: ModuleContext,
        startBmp: Bitmap,
        zoneName: String
    ): Pair<Int, Bitmap> {
        val vision = ctx.vision
        var frame = startBmp
        if (!vision.isMainBaseScreen(frame)) return 0 to frame

        var collected = 0
        // Points are detected once from the starting frame and at most four are visited. Later
        // frames are not rescanned, so each point is tapped at its original coordinates.
        for (trash in vision.findFloatingOceanTrashPoints(frame, maxPoints = 4)) {
            if (!vision.isMainBaseScreen(frame)) {
                frame = ctx.ensureOnMainBase(frame)
                if (!vision.isMainBaseScreen(frame)) break
            }
            ctx.onStatus("🌊 Nhặt rác ($zoneName): (${trash.x}, ${trash.y})")
            ctx.tapRef(frame, trash, allowLeftShortcuts = true)
            delay(500L)
            ctx.frameSource.latestFrameCopy?.let { frame.recycle(); frame = it }
            // A circular button appearing after the tap is pressed as well, with a 450 ms wait
            // before the next frame is read.
            val actionButton = vision.findCircularActionButton(frame)
            if (actionButton != null) {
                ctx.tapRef(frame, actionButton, allowLeftShortcuts = true)
                delay(450L)
                ctx.frameSource.latestFrameCopy?.let { frame.recycle(); frame = it }
            }
            // A point counts only if the base still shows afterwards. Otherwise the routine
            // returns to the base and the point is not counted.
            if (vision.isMainBaseScreen(frame)) {
                collected++
            } else {
                frame = ctx.ensureOnMainBase(frame)
            }
        }
        return collected to frame
    }
}
