package com.brametro.waterworld

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.Path
import android.graphics.PointF
import android.view.accessibility.AccessibilityEvent
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Dịch vụ Trợ năng chạm/kéo trên màn hình thay người chơi.
 *
 * Mỗi lệnh dựng một [GestureDescription], gửi đi và chỉ trả true khi cử chỉ hoàn tất
 * (false khi bị từ chối, bị hủy hoặc quá giờ). "Safe" là chốt chặn theo điểm tham chiếu
 * 1080×2340: lệnh bị chặn thì không gửi.
 */
class AutoTouchService : AccessibilityService() {

    companion object {
        /** Dịch vụ đang được hệ thống kết nối; null khi chưa bật hoặc đã tắt. */
        @Volatile
        var instance: AutoTouchService? = null
            private set

        // Dải phím tắt bên trái màn căn cứ (nút tắt trang bị, nút cảng).
        private const val LEFT_SHORTCUT_MAX_X = 140
        private val LEFT_SHORTCUT_YS = 1300..1650

        // Màn Hợp Nhất: hàng đơn hàng bắt đầu từ y 380, bàn kết thúc trước y 1860.
        private val MERGE_SAFE_YS = 380..1860

        // Thời gian chờ thêm sau khi cử chỉ lẽ ra đã xong.
        private const val GESTURE_GRACE_MS = 3_000L
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        BotLogger.log("[Trợ năng] Đã kết nối dịch vụ chạm.")
    }

    override fun onUnbind(intent: Intent?): Boolean {
        if (instance === this) instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    private fun isLeftShortcut(refX: Int, refY: Int): Boolean =
        refX < LEFT_SHORTCUT_MAX_X && refY in LEFT_SHORTCUT_YS

    /** Gửi cử chỉ và chờ kết quả; true chỉ khi hoàn tất. */
    private suspend fun perform(gesture: GestureDescription, durationMs: Long): Boolean =
        withTimeoutOrNull(durationMs + GESTURE_GRACE_MS) {
            suspendCancellableCoroutine { cont ->
                val callback = object : GestureResultCallback() {
                    override fun onCompleted(gestureDescription: GestureDescription?) {
                        if (cont.isActive) cont.resume(true)
                    }

                    override fun onCancelled(gestureDescription: GestureDescription?) {
                        if (cont.isActive) cont.resume(false)
                    }
                }
                if (!dispatchGesture(gesture, callback, null) && cont.isActive) cont.resume(false)
            }
        } ?: false

    private fun stroke(path: Path, durationMs: Long): GestureDescription =
        GestureDescription.Builder()
            .addStroke(GestureDescription.StrokeDescription(path, 0L, durationMs.coerceAtLeast(1L)))
            .build()

    private suspend fun tap(x: Float, y: Float, holdMs: Long): Boolean {
        val path = Path().apply { moveTo(x, y) }
        return perform(stroke(path, holdMs), holdMs)
    }

    /** Chạm tại (x, y) màn hình; điểm tham chiếu trong dải phím tắt trái bị chặn nếu không cho phép. */
    suspend fun tapSafe(
        x: Float, y: Float, refX: Int, refY: Int, holdMs: Long, allowLeftShortcuts: Boolean
    ): Boolean {
        // ModuleContext.tapRef ghi cảnh báo khi lệnh bị chặn.
        if (!allowLeftShortcuts && isLeftShortcut(refX, refY)) return false
        return tap(x, y, holdMs)
    }

    /** Kéo qua các điểm màn hình trong [durationMs]. */
    suspend fun dragSafe(points: List<PointF>, durationMs: Long): Boolean {
        if (points.isEmpty()) return false
        val path = Path().apply {
            moveTo(points[0].x, points[0].y)
            for (p in points.drop(1)) lineTo(p.x, p.y)
        }
        return perform(stroke(path, durationMs), durationMs)
    }

    /** Chạm trên màn Hợp Nhất; ngoài hàng đơn và bàn thì bị chặn. */
    suspend fun tapMergeSafe(x: Float, y: Float, refX: Int, refY: Int, holdMs: Long): Boolean {
        if (refY !in MERGE_SAFE_YS) {
            BotLogger.log("[Trợ năng] Chặn chạm ngoài bàn Hợp Nhất ($refX, $refY).")
            return false
        }
        return tap(x, y, holdMs)
    }

    /** Vuốt từ ô này sang ô kia trên màn Hợp Nhất; điểm ngoài bàn thì bị chặn. */
    suspend fun dragMergeSafe(
        x1: Float, y1: Float, x2: Float, y2: Float,
        refX1: Int, refY1: Int, refX2: Int, refY2: Int,
        durationMs: Long
    ): Boolean {
        if (refY1 !in MERGE_SAFE_YS || refY2 !in MERGE_SAFE_YS) {
            BotLogger.log("[Trợ năng] Chặn vuốt ngoài bàn Hợp Nhất ($refX1, $refY1) → ($refX2, $refY2).")
            return false
        }
        val path = Path().apply { moveTo(x1, y1); lineTo(x2, y2) }
        return perform(stroke(path, durationMs), durationMs)
    }
}
