package com.brametro.waterworld

import android.graphics.Bitmap
import android.graphics.PointF
import kotlinx.coroutines.delay

class ModuleContext(
    val frameSource: FrameSource,
    val vision: FactoryVision,
    val settings: BotSettings,
    val onStatus: (String) -> Unit
) {
    /** Tap theo toạ độ frame tham chiếu; ghi log cảnh báo khi lệnh chạm bị chặn/hủy. */
    suspend fun tapRef(bmp: Bitmap, refPoint: PointInt, holdMs: Long = settings.tapHoldMs,
        allowLeftShortcuts: Boolean = false) {
        // Throws when the accessibility service has no live instance.
        val svc = AutoTouchService.instance ?: throw IllegalStateException("Chưa bật quyền Trợ năng!")
        val sp = vision.toScreenPoint(bmp, refPoint)
        val ok = svc.tapSafe(sp.x.toFloat(), sp.y.toFloat(), refPoint.x, refPoint.y, holdMs, allowLeftShortcuts)
        // A blocked or cancelled tap is only logged. The caller is never told, so later waits
        // simply time out.
        if (!ok) BotLogger.log("[Cảnh báo] Lệnh chạm (${refPoint.x}, ${refPoint.y}) bị chặn/hủy.")
    }

    /** Kéo/swipe qua các điểm theo toạ độ frame tham chiếu. */
    suspend fun dragRefPoints(bmp: Bitmap, refPoints: List<PointInt>, durationMs: Long = 650L): Boolean {
        val svc = AutoTouchService.instance ?: throw IllegalStateException("Chưa bật quyền Trợ năng!")
        val screenPoints = refPoints.map { vision.toScreenPoint(bmp, it).let { sp -> PointF(sp.x.toFloat(), sp.y.toFloat()) } }
        // panZeroInertia ignores this result, so a failed drag still returns a fresh frame.
        return svc.dragSafe(screenPoints, durationMs)
    }

    /**
     * Chụp baseline → tap → chờ cho tới khi predicate thấy frame đổi → đủ điều kiện + settle.
     * Trả về (đã đổi, frame hiện tại).
     */
    suspend fun tapAndWaitChange(
        currentBmp: Bitmap,
        refPoint: PointInt,
        timeoutMs: Long,
        settleMs: Long,
        allowLeftShortcuts: Boolean = false,
        predicate: (Bitmap) -> Boolean
    ): Pair<Boolean, Bitmap> {
        // The sequence is read before tapping, so the wait is measured against frames from before
        // the touch.
        val baselineSeq = frameSource.frameSeq
        tapRef(currentBmp, refPoint, settings.tapHoldMs, allowLeftShortcuts)
        val (changed, latest) = frameSource.waitUntil(timeoutMs, baselineSeq, predicate)
        // The frame that satisfied the wait is discarded. The caller gets a fresh copy taken after
        // the settle delay, and owns it. currentBmp is not recycled here.
        latest?.recycle()
        if (changed && settleMs > 0) delay(settleMs)
        // Throws when no frame is available, even if the change was seen.
        val fresh = frameSource.latestFrameCopy ?: throw IllegalStateException("Không đọc được khung hình từ MediaProjection.")
        return changed to fresh
    }

    /** Đóng popup phần thưởng nếu đang hiện (tối đa 2 lần), trả frame hiện tại. */
    suspend fun dismissRewardIfShowing(startBmp: Bitmap): Bitmap {
        var current = startBmp
        repeat(2) {
            if (!vision.isRewardPopupScreen(current)) return current
            val (_, latest) = tapAndWaitChange(
                current, FactoryVision.REWARD_DISMISS_PT,
                timeoutMs = 1500L, settleMs = 350L
            ) { frame -> !vision.isRewardPopupScreen(frame) }
            // startBmp is recycled once a tap happens. Callers must only use the returned bitmap.
            current.recycle()
            current = latest
        }
        return current
    }

    /** Xử lý popup → thoát hẳn mọi nhánh con về main base. */
    suspend fun ensureOnMainBase(startBmp: Bitmap): Bitmap {
        var current = startBmp
        current = dismissRewardIfShowing(current)
        if (vision.isMainBaseScreen(current)) return current

        // At most 3 exit attempts. If none reaches the main base, the last screen is still
        // returned, so callers must check isMainBaseScreen themselves.
        repeat(3) {
            if (vision.isMainBaseScreen(current)) return current
            current = dismissRewardIfShowing(current)
            if (vision.isMainBaseScreen(current)) return current
            val previous = current
            when {
                vision.isFactoryScreen(current) ->
                    current = tapAndWaitChange(current, FactoryVision.BACK_BTN,
                        timeoutMs = 1500L, settleMs = 280L) { frame -> !vision.isFactoryScreen(frame) }.second
                vision.isFarmScreen(current) ->
                    current = tapAndWaitChange(current, FactoryVision.FARM_CLOSE_OCEAN_PT,
                        timeoutMs = 1500L, settleMs = 280L) { frame -> !vision.isFarmScreen(frame) }.second
                vision.isTradePortScreen(current) ->
                    current = tapAndWaitChange(current, FactoryVision.TRADE_CLOSE_BTN,
                        timeoutMs = 1500L, settleMs = 280L) { frame -> !vision.isTradePortScreen(frame) }.second
                vision.isSalvageScreen(current) -> {
                    val btn = if (vision.isSalvageReturnButtonVisible(current)) FactoryVision.MINIGAME_END_BTN else FactoryVision.BACK_BTN
                    current = tapAndWaitChange(current, btn, timeoutMs = 1800L, settleMs = 450L) { frame -> !vision.isSalvageScreen(frame) }.second
                }
                vision.isTrashBoatScreen(current) -> {
                    val btn = if (vision.isTrashBoatSharkEndVisible(current)) FactoryVision.MINIGAME_END_BTN else FactoryVision.BACK_BTN
                    current = tapAndWaitChange(current, btn, timeoutMs = 1800L, settleMs = 450L) { frame -> !vision.isTrashBoatScreen(frame) }.second
                }
                else ->
                    current = tapAndWaitChange(current, FactoryVision.BACK_BTN,
                        timeoutMs = 1300L, settleMs = 300L) { frame -> vision.isMainBaseScreen(frame) }.second
            }
            // Each step replaces current with a new copy, so the old frame is freed here.
            previous.recycle()
        }
        return dismissRewardIfShowing(current)
    }

    /** Về main base → chạm nút tắt trang bị → quay lại main base để neo camera về trung tâm. */
    suspend fun anchorCameraToHub(baseBmp: Bitmap): Bitmap {
        var current = baseBmp
        current = ensureOnMainBase(current)
        // Anchoring is skipped when the main base was not reached. The unchanged frame is
        // returned.
        if (!vision.isMainBaseScreen(current)) return current

        // Chạm nút tắt trang bị trên màn hình chính (cho phép vùng phím tắt bên trái)
        val beforeEquip = current
        current = tapAndWaitChange(current, FactoryVision.SHORTCUT_EQUIP_BTN,
            timeoutMs = 1800L, settleMs = 400L, allowLeftShortcuts = true) { frame ->
                !vision.isMainBaseScreen(frame)
            }.second
        // Recycled only after the tap, because tapAndWaitChange still reads it to map the touch
        // point.
        beforeEquip.recycle()

        // Nếu chưa về main base, nhấn Back tối đa 2 lần
        repeat(2) {
            if (vision.isMainBaseScreen(current)) return current
            val previous = current
            current = tapAndWaitChange(current, FactoryVision.BACK_BTN,
                timeoutMs = 1600L, settleMs = 400L) { frame -> vision.isMainBaseScreen(frame) }.second
            previous.recycle()
        }
        return current
    }

    /**
     * Kéo bản đồ kiểu zero-inertia qua 3 điểm, chờ 550ms rồi trả frame mới nhất;
     * bmp cũ được recycle nếu có frame mới, nếu không thì trả lại bmp.
     */
    suspend fun panZeroInertia(bmp: Bitmap, fromPt: PointInt, toPt: PointInt, durationMs: Long = 850L): Bitmap {
        // Điểm cuối lệch 1px để giữ ngón tại chỗ trước khi nhả, khử quán tính trượt
        val safePoints = listOf(fromPt, toPt, PointInt(toPt.x, toPt.y + 1))
        dragRefPoints(bmp, safePoints, durationMs)
        delay(550L)
        // The old bitmap is recycled only when a new copy exists. Otherwise the same bitmap comes
        // back and the caller still owns it.
        return frameSource.latestFrameCopy?.also { bmp.recycle() } ?: bmp
    }

    /**
     * Neo camera rồi kéo map 3 lần (từ phải sang trái) để tới xưởng tàu ngầm.
     */
    suspend fun panToSubmarineWorkshop(startBmp: Bitmap): Bitmap {
        var current = anchorCameraToHub(startBmp)
        if (!vision.isMainBaseScreen(current)) return current

        repeat(3) {
            // Each drag moves 620 px leftward in reference coordinates (860 → 240), 1860 px over
            // three drags.
            current = panZeroInertia(current, PointInt(860, 1100), PointInt(240, 1100), 850L)
        }
        return current
    }

    /**
     * Kéo map thêm một lượt sau xưởng tàu ngầm để tới bến thuyền rác.
     */
    suspend fun panToTrashBoatDock(startBmp: Bitmap): Bitmap {
        var current = panToSubmarineWorkshop(startBmp)
        // Stops when the workshop pan did not start from the main base, so no extra drag is made.
        if (!vision.isMainBaseScreen(current)) return current
        return panZeroInertia(current, PointInt(860, 1100), PointInt(240, 1100), 850L)
    }
}
