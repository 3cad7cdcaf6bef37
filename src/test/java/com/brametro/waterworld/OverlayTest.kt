/*
 * Exercises the floating overlay that BotService shows, with the bubble as child 0 and the panel
 * as child 1 of Bed.overlay(). setUp enables only the trade module, starts the helper and calls
 * screen.run(100) before any touch. Touches are dispatched straight to the bubble, and panel
 * buttons are pressed by label through Bed.press. Each step is followed by screen.run so posted UI
 * work finishes before the next assertion. The tests cover dragging, edge snapping, opening and
 * closing the panel, switches saving settings, error display, and the run/stop/close controls.
 */
package com.brametro.waterworld

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.brametro.waterworld.device.DeviceScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Bong bóng và bảng điều khiển do BotService hiện (J3–J6). */
@RunWith(RobolectricTestRunner::class)
class OverlayTest {
    private val screen = DeviceScreen()
    private lateinit var service: ServiceController<BotService>

    @Before
    fun setUp() {
        Bed.reset()
        Bed.only(trade = true)
        service = Bed.startHelper()
        screen.run(100)
    }

    /**
     * The child order is fixed: index 0 is the bubble and index 1 is the panel.
     */
    private val bubble get() = Bed.overlay().getChildAt(0)
    private val panel get() = Bed.overlay().getChildAt(1)
    /**
     * Returns the full text of the first view whose text Views.find matches for the prefix.
     */
    private fun text(prefix: String) = Views.find(Bed.overlay(), prefix).text.toString()

    /**
     * The event uses down time 0, the current uptime and meta state 0; x and y are in the bubble's
     * coordinates.
     */
    private fun touch(action: Int, x: Float, y: Float) =
        bubble.dispatchTouchEvent(MotionEvent.obtain(0L, SystemClock.uptimeMillis(), action, x, y, 0))

    @Test
    fun bubbleOpensThePanelSnapsToAnEdgeAndShowsDetails() {
        // The drag ends right of center. After screen.run(1_000), lp.x must equal the screen width
        // minus the bubble width minus 4 × the truncated density. For example, 1080 px wide, a 150
        // px bubble and density 2.625 (truncated to 2) give 1080 − 150 − 8 = 922.
        touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(MotionEvent.ACTION_MOVE, 300f, 200f)
        touch(MotionEvent.ACTION_UP, 300f, 200f)
        screen.run(1_000)
        val lp = Bed.overlay().layoutParams as WindowManager.LayoutParams
        val width = Bed.app.resources.displayMetrics.widthPixels
        assertEquals(width - bubble.width - 4 * Bed.app.resources.displayMetrics.density.toInt(), lp.x)

        // A press and release at the same point counts as a tap: the panel opens and the bubble
        // hides.
        touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(MotionEvent.ACTION_UP, 10f, 10f)
        screen.run(100)
        assertEquals(View.VISIBLE, panel.visibility)
        assertEquals(View.GONE, bubble.visibility)

        // Five lines are logged, but the detail view keeps four, "dòng 2" through "dòng 5".
        for (i in 1..5) BotLogger.log("dòng $i")
        BotTelemetry.update { it.copy(cyclesCompleted = 3, totalMerges = 7, totalTrashCollected = 2) }
        Bed.press("▾")
        screen.run(100)
        assertEquals("Vòng #3 • 🧩+7 • 🏭+0 • 🌾+0 • 🤿0 • 🧹2", text("Vòng #"))
        val log = Views.all(Bed.overlay()).filterIsInstance<android.widget.TextView>().single { "dòng 2" in it.text }.text.lines()
        assertEquals(4, log.size)
        assertTrue(log.last().endsWith("dòng 5"))
        val dots = Views.all(Bed.overlay()).filterIsInstance<android.widget.TextView>().map { it.text.toString() }
        // TextViews labelled "1" to "12" must all exist; the list comparison matches whole texts,
        // not substrings.
        assertTrue((1..12).all { "$it" in dots })

        Bed.press("−")
        screen.run(100)
        assertEquals(View.GONE, panel.visibility)
        assertEquals(View.VISIBLE, bubble.visibility)
    }

    @Test
    fun theBubbleOpensThePanelAfterTheOverlayIsHiddenAndShownAgain() {
        // The service is destroyed first, so the overlay under test comes only from the instance
        // created here; two show/hide rounds check that a tap on the bubble still works after
        // re-showing.
        service.destroy()
        val overlay = FloatingOverlay(Bed.app, {}, {}, {}, {})
        for (round in 1..2) {
            overlay.show()
            screen.run(100)
            touch(MotionEvent.ACTION_DOWN, 10f, 10f)
            touch(MotionEvent.ACTION_UP, 10f, 10f)
            screen.run(100)
            assertEquals(View.VISIBLE, panel.visibility)
            overlay.hide()
            screen.run(100)
        }
    }

    @Test
    fun switchesSaveTheSettingsAndRedraw() {
        Bed.press("🧩 Hợp nhất"); screen.run(50)
        assertTrue(BotConfig.load(Bed.app).enableMergeModule)
        assertEquals("🧩 Hợp nhất ✓", text("🧩 Hợp nhất"))
        Bed.press("🏭 Sản xuất"); screen.run(50)
        // "🏭 Sản xuất" turns the factory and farm modules on or off together.
        BotConfig.load(Bed.app).let { assertTrue(it.enableFactoryModule && it.enableFarmModule) }
        Bed.press("🏭 Sản xuất"); screen.run(50)
        BotConfig.load(Bed.app).let { assertFalse(it.enableFactoryModule || it.enableFarmModule) }
        Bed.press("🤿 Trục vớt"); Bed.press("🧹 Nhặt rác"); screen.run(50)
        assertEquals("🧹 Nhặt rác ✓", text("🧹 Nhặt rác"))
        // The labelled buttons move the stored value on from what they show: "⏱ 20s" leads to 45
        // and "Kho 50" leads to 45, and "⚡ Turbo" stores SAFE, after which the label reads "⚡
        // Chậm".
        Bed.press("⚡ Turbo"); Bed.press("🌾 Trại: OFF"); Bed.press("🧹 Cả 2"); Bed.press("⏱ 20s"); Bed.press("Kho 50")
        screen.run(50)
        BotConfig.load(Bed.app).let {
            assertEquals(MergeSpeed.SAFE, it.mergeSpeed)
            assertTrue(it.enableFarmModule)
            assertEquals(TrashCollectMode.BOAT_ONLY, it.trashCollectMode)
            assertEquals(45, it.loopIntervalSec)
            assertEquals(45, it.targetStock)
        }
        assertEquals("⚡ Chậm", text("⚡"))
        assertEquals("⏱ 45s", text("⏱"))
        assertTrue(BotLogger.snapshot().last().endsWith("[Nhanh] Đổi ngưỡng kho -> 45/50"))
        Bed.press("⚙ Mở App")
        assertEquals(MainActivity::class.java.name, shadowOf(Bed.app).nextStartedActivity.component?.className)
    }

    @Test
    fun aFailedCycleShowsTheErrorLook() {
        // On a blank frame, one "1×" cycle fails and shows the enter-the-game stop message with
        // the LỖI status.
        screen.show(Frames.blank())
        Bed.press("1×")
        screen.run(2_000)
        assertEquals("Dừng: Hãy vào game (Hợp Nhất, Căn Cứ, Nhà Máy, Nông Trại, Trục Vớt hoặc Tàu Nhặt Rác)!", text("Dừng:"))
        assertEquals("LỖI", text("LỖI"))
        // With no module enabled, the cycle stops with the enable-at-least-one message instead.
        Bed.only()
        Bed.press("1×")
        screen.run(2_000)
        assertTrue(text("Dừng:").startsWith("Dừng: Hãy bật ít nhất 1 chức năng"))
    }

    @Test
    fun runRepeatsUntilStoppedAndCloseEndsTheService() {
        // With a 5-second interval, 11 seconds of running completes 3 cycles.
        Bed.settings { it.copy(loopIntervalSec = 5) }
        screen.show(Frames.base())
        Bed.press("▶ Chạy")
        screen.run(200)
        assertEquals("CHẠY", text("CHẠY"))
        screen.run(11_000)
        assertEquals(3, BotTelemetry.snapshot().cyclesCompleted)
        Bed.press("⏹ Dừng")
        // Once stopped, another 11 seconds adds no cycle, and the status returns to AUTO.
        screen.run(11_000)
        assertEquals(3, BotTelemetry.snapshot().cyclesCompleted)
        assertEquals("AUTO", text("AUTO"))
        // "✕" removes every overlay window, clears the last captured frame, and makes the service
        // stop itself.
        Bed.press("✕")
        screen.run(100)
        assertTrue(Bed.overlayWindows().isEmpty())
        assertNull(ScreenCapture.latestFrameCopy)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }
}
