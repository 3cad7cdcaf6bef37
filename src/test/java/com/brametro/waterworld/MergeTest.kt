/*
 * Runs one bot cycle with only the merge module enabled against synthetic frames built by
 * Frames.merge. The fields describe the board: two red items at cells (2,2) and (4,5), an optional
 * order, and a generator at (6,3). Handlers registered on Bed.Game mutate these fields, so the
 * next frame() reflects how the game reacts to a tap or drag. Assertions then check the log, the
 * recorded taps and gestures on DeviceScreen, and the BotTelemetry counters.
 */
package com.brametro.waterworld

import android.graphics.Color
import com.brametro.waterworld.device.DeviceScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MergeTest {
    private val screen = DeviceScreen()
    private val game = Bed.Game(screen)
    private val red = Color.rgb(200, 50, 50)
    /**
     * Mutable so tap handlers can change the board the next frame shows.
     */
    private var items = mapOf((2 to 2) to red, (4 to 5) to red)
    private var order: Int? = 1
    private val gen = 6 to 3

    private fun frame() = Frames.merge(items, gen, order)

    @Before
    fun setUp() {
        Bed.reset()
        Bed.only(merge = true)
        Bed.startHelper()
    }

    private fun runOnce() = Bed.oneCycle(screen, frame())

    @Test
    fun deliversTheOrderMergesThePairAndTapsTheGenerator() {
        // Tapping the order point delivers it, and every later frame has no order.
        game.on(PointInt(420, 550)) { order = null; frame() }
        // Kéo ô (2,2) sang (4,5): ô nguồn trống, ô đích thành vật phẩm cấp mới.
        game.on(Frames.cellCenter(2, 2)) { items = mapOf((4 to 5) to Color.rgb(60, 60, 200)); frame() }
        val log = runOnce()
        assertTrue(log, "Xong 🧩 Hợp Nhất (+2)" in log)
        assertEquals(1, game.tapped(PointInt(420, 550)))
        // Exactly one recorded gesture starts near cell (2,2), and it must end near (4,5): the
        // merge drag.
        val swipe = screen.gestures.single { game.near(Frames.cellCenter(2, 2), it.first()) }
        assertTrue(game.near(Frames.cellCenter(4, 5), swipe.last()))
        assertTrue(game.tapped(Frames.cellCenter(gen.first, gen.second)) >= 2)
        val st = BotTelemetry.snapshot()
        assertEquals(1, st.totalMerges)
        assertEquals(1, st.totalMergeOrders)
        // One merge and one delivered order are counted.
        assertTrue(st.mergeSummary, st.mergeSummary.startsWith("🧩 +1 gộp (0 nhện) • 🎁 +1 đơn"))
    }

    @Test
    fun leavingTheMergeScreenStopsSafely() {
        // If the frame after the order tap is blank, the cycle stops after delivering and logs the
        // lost (i) button.
        game.on(PointInt(420, 550)) { Frames.blank() }
        val log = runOnce()
        assertTrue(log, "[Dừng] Dừng Hợp Nhất an toàn (sau giao đơn): Mất nút (i)" in log)
    }
}
