/*
 * Runs one cycle for each mini-game module and checks its log line, its tap counts and its
 * BotTelemetry totals. Each test enables a single module through Bed.only, registers Bed.Game
 * handlers that map tap points to the frame shown next, and then passes a starting bitmap to
 * runOnce. runOnce starts the helper service before the cycle, so settings changed through
 * Bed.settings must be applied before calling it.
 */
package com.brametro.waterworld

import android.graphics.Color
import com.brametro.waterworld.Frames.fill
import com.brametro.waterworld.device.DeviceScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Cảng Thương Mại, Trục Vớt, Nhặt Rác: mỗi job một lượt 1× trên bong bóng. */
@RunWith(RobolectricTestRunner::class)
class MiniGamesTest {
    private val screen = DeviceScreen()

    @Before
    fun setUp() {
        Bed.reset()
    }

    private fun runOnce(first: android.graphics.Bitmap): String {
        // Starting the helper here means the settings from each test are already stored when the
        // service starts.
        Bed.startHelper()
        return Bed.oneCycle(screen, first)
    }

    @Test
    fun tradePortDeliversEachBlueButtonAndCloses() {
        Bed.only(trade = true)
        val game = Bed.Game(screen)
        // Indices of the deliver buttons still drawn; tapping button i removes i and redraws the
        // port.
        var buttons = setOf(0, 2)
        game.on(FactoryVision.SHORTCUT_TRADE_BTN) { Frames.tradePort(buttons) }
        // Handlers exist for all three buttons, but only 0 and 2 are drawn, and button 1 must
        // never be tapped.
        for (i in 0..2) game.on(FactoryVision.TRADE_DELIVER_BTNS[i]) { buttons = buttons - i; Frames.tradePort(buttons) }
        game.on(FactoryVision.TRADE_CLOSE_BTN) { Frames.base() }
        val log = runOnce(Frames.base().fill(85, 1465, 125, 1505, Frames.GREEN))
        // Two deliveries give "Xong ⚓ 2" and a totalDelivered of 2.
        assertTrue(log, "Xong ⚓ 2" in log)
        assertEquals(2, BotTelemetry.snapshot().totalDelivered)
        assertEquals(0, game.tapped(FactoryVision.TRADE_DELIVER_BTNS[1]))
        assertEquals(1, game.tapped(FactoryVision.TRADE_CLOSE_BTN))
    }

    @Test
    fun salvageTurnsOnAutoAndReturnsWhenOxygenRunsOut() {
        Bed.only(salvage = true)
        val game = Bed.Game(screen)
        // Tapping auto brings up the end button, and tapping end returns to the base: one finished
        // trip.
        game.on(FactoryVision.MINIGAME_AUTO_BTN) { Frames.miniGame(trash = false, auto = true, end = true) }
        game.on(FactoryVision.MINIGAME_END_BTN) { Frames.base() }
        val log = runOnce(Frames.miniGame(trash = false, auto = true, end = false))
        assertTrue(log, "Xong 🤿 +1" in log)
        assertEquals(1, game.tapped(FactoryVision.MINIGAME_AUTO_BTN))
        assertEquals(1, game.tapped(FactoryVision.MINIGAME_END_BTN))
        assertEquals(1, BotTelemetry.snapshot().totalSalvages)
        assertTrue(BotTelemetry.snapshot().salvageSummary.startsWith("Hoàn thành 1 chuyến"))
    }

    @Test
    fun trashBoatEndsAtTheShark() {
        Bed.only(trash = true)
        Bed.settings { it.copy(trashCollectMode = TrashCollectMode.BOAT_ONLY) }
        // This test uses 1080×2340 frames, and Bed.Game is given the same size.
        val game = Bed.Game(screen, 1080, 2340)
        game.on(FactoryVision.MINIGAME_AUTO_BTN) { Frames.miniGame(trash = true, auto = true, end = true, 1080, 2340) }
        game.on(FactoryVision.MINIGAME_END_BTN) { Frames.base(1080, 2340) }
        val log = runOnce(Frames.miniGame(trash = true, auto = true, end = false, 1080, 2340))
        assertTrue(log, "Cá mập xuất hiện" in log)
        assertEquals(1, game.tapped(FactoryVision.MINIGAME_END_BTN))
        assertEquals(1, BotTelemetry.snapshot().totalTrashCollected)
        assertEquals("🚤 Tàu rác +1", BotTelemetry.snapshot().trashSummary)
    }

    @Test
    fun oceanTrashAroundTheBaseIsTapped() {
        Bed.only(trash = true)
        Bed.settings { it.copy(trashCollectMode = TrashCollectMode.OCEAN_ONLY) }
        val game = Bed.Game(screen)
        // A light grey 50×50 patch is drawn on the base frame near the island.
        val trash = Frames.base().fill(515, 975, 565, 1025, Color.rgb(220, 220, 220))
        // Every point on a 5-pixel grid over the patch and its margin returns the plain base, so a
        // tap anywhere in that area clears it.
        for (y in 950..1050 step 5) for (x in 500..580 step 5) game.on(PointInt(x, y)) { Frames.base() }
        val log = runOnce(trash)
        assertTrue(log, "Đã chạm thu gom 1 cụm rác" in log)
        assertEquals(1, BotTelemetry.snapshot().totalTrashCollected)
        assertEquals("🌊 Quanh đảo +1", BotTelemetry.snapshot().trashSummary)
    }
}
