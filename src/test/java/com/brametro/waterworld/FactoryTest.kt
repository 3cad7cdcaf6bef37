/*
 * Runs one 1× factory cycle against a scripted factory screen whose state lives in this test's
 * fields. Each rule registered in setUp fires when a gesture starts at a button, updates that
 * state and redraws the screen through frame(). The first test checks tray collection, production
 * from the lower-stock recipe until the queue is full, and the resulting telemetry. The second
 * checks that red materials send production to the other recipe and that a disabled rule stops it.
 */
package com.brametro.waterworld

import com.brametro.waterworld.device.DeviceScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FactoryTest {
    private val screen = DeviceScreen()
    private val game = Bed.Game(screen)
    /**
     * Frames.factory draws six queue slots, so starting at 4 leaves room for exactly two
     * productions, the +2 SP in the log.
     */
    private var occupied = 4
    private var selected = 0
    private var tray = true
    private var red = false
    private val producedFrom = ArrayList<Int>()
    /**
     * Slot 0 holds 3/50 and slot 1 holds 45/50, so slot 0 has the lower stock.
     */
    private val stocks = listOf("3/50", "45/50")

    private fun frame() = Frames.factory(30, occupied, 2, selected, stocks[selected], tray, red && selected == 0)

    @Before
    fun setUp() {
        Bed.reset()
        Bed.only(factory = true)
        val vision = FactoryVision(Bed.app)
        game.on(FactoryVision.COLLECT_TRAY_BTN) { tray = false; frame() }
        for (slot in 0..1) game.on(vision.recipeSlotCenterRef(slot)) { selected = slot; frame() }
        game.on(FactoryVision.PRODUCE_BTN) { producedFrom.add(selected); occupied++; frame() }
        game.on(FactoryVision.NEXT_FACTORY_BTN) { frame() }
    }

    private fun runOnce() = Bed.oneCycle(screen, frame())

    @Test
    fun collectsTheTrayAndProducesTheLowerStockUntilTheQueueIsFull() {
        Bed.startHelper()
        val log = runOnce()
        assertTrue(log, "Xong 🏭 1 xưởng (+2 SP)" in log)
        screen.run(100)
        val status = Views.find(Bed.overlay(), "Xong").text.toString()
        // The elapsed time may use either a dot or a comma as the decimal separator.
        assertTrue(status, Regex("""Xong 🏭 1 xưởng \(\+2 SP\) \(\d+[.,]\ds\)""").matches(status))
        assertEquals(1, game.tapped(FactoryVision.COLLECT_TRAY_BTN))
        assertEquals(listOf(0, 0), producedFrom)
        assertTrue(game.tapped(FactoryVision.NEXT_FACTORY_BTN) >= 1)
        val name = "Nhà Máy Mới #13"
        assertTrue(DynamicFactoryStore.isDynamicFactory(Bed.app, name))
        val snap = BotTelemetry.snapshot().factories.getValue(name)
        assertEquals(FactorySnapshot(name, "Mới #13", 6, "Ô1:3/50 • Ô2:45/50", "🧺 +2 SP", StatusLevel.FULL, 2, true), snap)
        assertEquals(2, BotTelemetry.snapshot().totalCrafted)
        assertEquals(1, BotTelemetry.snapshot().totalCollected)
        assertEquals(1, BotTelemetry.snapshot().cyclesCompleted)
    }

    @Test
    fun redMaterialsBlockARecipeAndARuleTurnedOffStopsProduction() {
        Bed.startHelper()
        red = true
        runOnce()
        assertEquals(listOf(1, 1), producedFrom)
        val name = "Nhà Máy Mới #13"
        assertEquals("Ô1:3/50[ĐỎ] • Ô2:45/50", BotTelemetry.snapshot().factories.getValue(name).recipesSummary)

        BotConfig.updateRule(Bed.app, name, FactoryCustomRule(enabled = false))
        BotLogger.clear()
        // Making room in the queue again means an unchanged count of 2 shows that the disabled
        // rule produced nothing.
        occupied = 4
        runOnce()
        assertEquals(2, producedFrom.size)
        val snap = BotTelemetry.snapshot().factories.getValue(name)
        assertEquals("đã tắt", snap.stateTag)
        assertEquals(StatusLevel.DISABLED, snap.statusLevel)
    }
}
