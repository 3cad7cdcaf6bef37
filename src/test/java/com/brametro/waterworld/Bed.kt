package com.brametro.waterworld

import android.graphics.Bitmap
import android.graphics.PointF
import android.view.ViewGroup
import com.brametro.waterworld.device.DeviceScreen
import com.brametro.waterworld.device.PhoneSystem
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.robolectric.android.controller.ServiceController

/** Chung cho các test: trạng thái sạch, màn hình giả, bật trợ lý như người dùng. */
object Bed {
    val app get() = PhoneSystem.app

    /** Các object dùng chung sống qua nhiều test trong cùng sandbox: đưa về ban đầu. */
    fun reset() {
        BotLogger.clear()
        BotTelemetry.update { TelemetryState() }
        ScreenCapture.stop()
        AutoTouchService.instance?.onDestroy()
    }

    /** Lưu cấu hình (tắt tự kiểm tra cập nhật để test không ra mạng). */
    fun settings(transform: (BotSettings) -> BotSettings) =
        BotConfig.save(app, transform(BotConfig.load(app).copy(autoCheckUpdates = false)))

    /** Chỉ bật những module được nêu. */
    fun only(merge: Boolean = false, factory: Boolean = false, farm: Boolean = false, trade: Boolean = false,
             salvage: Boolean = false, trash: Boolean = false) = settings {
        it.copy(enableMergeModule = merge, enableFactoryModule = factory, enableFarmModule = farm,
            enableTradePortModule = trade, enableSalvageModule = salvage, enableTrashModule = trash)
    }

    /** Bật trợ lý như người dùng: MainActivity → quyền → Trợ năng → đồng ý chụp → BotService. */
    fun startHelper(): ServiceController<BotService> {
        PhoneSystem.grantOverlay()
        val activity = PhoneSystem.launch().get()
        PhoneSystem.connectTouch()
        Views.find(activity.window.decorView, "▶ Bật trợ lý nổi").performClick()
        PhoneSystem.answerCapture(activity, ok = true)
        return PhoneSystem.startRequestedService() ?: throw AssertionError("BotService không được khởi động")
    }

    fun overlayWindows() = PhoneSystem.overlayWindows()

    fun overlay(): ViewGroup = overlayWindows().single()

    /** Bấm nút trên bong bóng theo chữ. */
    fun press(text: String) = Views.find(overlay(), text).performClick()

    /** Bấm 1× trên bong bóng khi màn hình hiện [first]; chờ hết lượt, trả nhật ký. */
    fun oneCycle(screen: DeviceScreen, first: Bitmap): String {
        screen.show(first)
        press("1×")
        if (!screen.runUntil(200_000L) { BotLogger.snapshot().any { "===" in it || "[Dừng]" in it } }) {
            throw AssertionError("Lượt chưa xong")
        }
        return BotLogger.snapshot().joinToString("\n")
    }

    /** Chạy [block] trên luồng chính trong khi màn hình giả hoàn tất các cử chỉ. */
    fun <T> drive(screen: DeviceScreen, maxMs: Long = 60_000L, block: suspend () -> T): T {
        var result: Result<T>? = null
        CoroutineScope(Dispatchers.Main).launch { result = runCatching { block() } }
        screen.runUntil(maxMs) { result != null }
        return (result ?: throw AssertionError("Chưa xong sau $maxMs ms")).getOrThrow()
    }

    /**
     * Luật của trò chơi giả do test viết: cử chỉ bắt đầu gần điểm tham chiếu nào thì hiện
     * khung do hàm tương ứng trả (luật thêm sau thắng).
     */
    class Game(val screen: DeviceScreen, val w: Int = 720, val h: Int = 2340 * 720 / 1080) {
        private val rules = ArrayList<Pair<PointInt, () -> Bitmap?>>()

        init {
            screen.onGesture = { pts -> rules.lastOrNull { near(it.first, pts.first()) }?.second?.invoke()?.let(screen::show) }
        }

        fun on(ref: PointInt, next: () -> Bitmap?) = rules.add(ref to next)

        fun near(ref: PointInt, p: PointF) =
            abs(ref.x * w / 1080f - p.x) <= 4f && abs(ref.y * h / 2340f - p.y) <= 4f

        /** Cử chỉ đã thấy có bắt đầu tại điểm tham chiếu [ref] không. */
        fun tapped(ref: PointInt) = screen.gestures.count { near(ref, it.first()) }
    }
}
