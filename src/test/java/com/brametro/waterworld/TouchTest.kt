/*
 * Checks the touch path used by modules. ModuleContext taps are scaled from 1080×2340 reference
 * points to the DeviceScreen size. Some reference points are refused unless explicitly allowed, a
 * cancelled gesture yields false, and tapping without the accessibility service throws. setUp
 * builds the ModuleContext from ScreenCapture, a FactoryVision and default BotSettings with an
 * empty callback, and shows a blank frame.
 */
package com.brametro.waterworld

import android.graphics.Color
import android.graphics.PointF
import android.os.Looper
import com.brametro.waterworld.device.DeviceScreen
import com.brametro.waterworld.device.PhoneSystem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TouchTest {
    private val screen = DeviceScreen()
    private val shown = Frames.blank()
    private lateinit var ctx: ModuleContext

    @Before
    fun setUp() {
        Bed.reset()
        ctx = ModuleContext(ScreenCapture, FactoryVision(Bed.app), BotSettings()) {}
        screen.show(shown)
    }

    @Test
    fun tapGoesToTheScaledPointAndCompletes() {
        PhoneSystem.connectTouch()
        // Each dispatched gesture swaps in an all-red frame, so the change predicate on pixel (0,
        // 0) becomes true right after the tap.
        screen.onGesture = { screen.show(Frames.blank(color = Color.RED)) }
        val (changed, fresh) = Bed.drive(screen) {
            ctx.tapAndWaitChange(shown, FactoryVision.PRODUCE_BTN, 1_000L, 0L) { it.getPixel(0, 0) == Color.RED }
        }
        assertTrue(changed)
        assertEquals(Color.RED, fresh.getPixel(5, 5))
        // 755/1080·720 = 503.3, 2215/2340·1560 = 1476.7
        assertEquals(listOf(PointF(503f, 1477f)), screen.gestures.single())
    }

    @Test
    fun guardedPointsAreRefused() {
        val service = PhoneSystem.connectTouch()
        // The trade shortcut, at reference (70, 1530), is refused by default: no gesture is
        // recorded and a warning is logged.
        Bed.drive(screen) { ctx.tapRef(shown, FactoryVision.SHORTCUT_TRADE_BTN) }
        assertEquals(0, screen.gestures.size)
        assertTrue(BotLogger.snapshot().last().endsWith("[Cảnh báo] Lệnh chạm (70, 1530) bị chặn/hủy."))
        // With allowLeftShortcuts the same point goes through, giving the one recorded gesture.
        Bed.drive(screen) { ctx.tapRef(shown, FactoryVision.SHORTCUT_TRADE_BTN, allowLeftShortcuts = true) }
        assertEquals(1, screen.gestures.size)
        // Both merge-safe helpers refuse these coordinates, and the gesture count stays at 1.
        assertFalse(Bed.drive(screen) { service.tapMergeSafe(300f, 200f, 450, 300, 20L) })
        assertFalse(Bed.drive(screen) { service.dragMergeSafe(100f, 500f, 100f, 1300f, 150, 700, 150, 1900, 100L) })
        assertEquals(1, screen.gestures.size)
    }

    @Test
    fun aCancelledGestureReturnsFalse() {
        val service = PhoneSystem.connectTouch()
        var result: Boolean? = null
        // Idling runs the coroutine until tapSafe dispatches its gesture and suspends. The test
        // then fires onCancelled on that gesture's callback and idles again so the coroutine
        // resumes with false.
        CoroutineScope(Dispatchers.Main).launch { result = service.tapSafe(10f, 10f, 540, 1000, 20L, false) }
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(service).gesturesDispatched.single().let { it.callback().onCancelled(it.description()) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(false, result)
    }

    @Test
    fun withoutTheServiceTapsFail() {
        // Without connectTouch, tapRef throws with the accessibility message.
        val error = runCatching { Bed.drive(screen) { ctx.tapRef(shown, FactoryVision.PRODUCE_BTN) } }.exceptionOrNull()
        assertEquals("Chưa bật quyền Trợ năng!", error?.message)
    }
}
