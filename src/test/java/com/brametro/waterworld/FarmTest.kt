/*
 * Tests the farm module on a scripted farm of six plots. Ripe plots are harvested with one sickle
 * drag, then one seed drag plants both the harvested plots and the plots that were already empty.
 * The preferred seed slot is used when it is present, otherwise another available slot, and
 * nothing is planted when no seed exists.
 */
package com.brametro.waterworld

import com.brametro.waterworld.FarmPlotState.EMPTY_SOIL
import com.brametro.waterworld.FarmPlotState.GROWING
import com.brametro.waterworld.FarmPlotState.RIPE
import com.brametro.waterworld.FarmPlotState.UNKNOWN
import com.brametro.waterworld.device.DeviceScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FarmTest {
    private val screen = DeviceScreen()
    private val game = Bed.Game(screen)
    private val plots = FactoryVision.FARM_PLOT_CENTERS
    /**
     * Plots 0 and 3 are ripe, 1 and 4 are empty, 2 is growing and 5 is unknown; harvesting turns
     * only 0 and 3 into empty soil.
     */
    private val start = listOf(RIPE, EMPTY_SOIL, GROWING, RIPE, EMPTY_SOIL, UNKNOWN)
    private val harvested = listOf(EMPTY_SOIL, EMPTY_SOIL, GROWING, EMPTY_SOIL, EMPTY_SOIL, UNKNOWN)
    private val vision by lazy { FactoryVision(Bed.app) }

    @Before
    fun setUp() {
        Bed.reset()
        Bed.only(farm = true)
    }

    /** Một lượt 1× với các ô hạt [seeds]; trả nhật ký. */
    private fun runFarm(first: android.graphics.Bitmap, preferred: Int, seeds: Set<Int>): String {
        Bed.settings { it.copy(farmPreferredSeedSlot = preferred) }
        game.on(FactoryVision.BASE_FARM_PLOT_ANCHOR_PT) { Frames.farm(start) }
        game.on(plots[0]) { Frames.farm(start, harvest = true) }
        // Sau khi gặt, ô 1 và 4 thành đất trống; chạm ô 1 lần nữa thì vào chế độ trồng.
        game.on(FactoryVision.FARM_SICKLE_PT) {
            // This rule is added only when the sickle rule fires, and as the later rule it wins
            // over the harvest rule at the same plot.
            game.on(plots[0]) { Frames.farm(harvested, plant = true, seeds = seeds) }
            Frames.farm(harvested)
        }
        for (slot in 0..12) game.on(vision.farmSeedCenterRef(slot)) { Frames.farm(List(6) { GROWING }) }
        game.on(FactoryVision.FARM_CLOSE_OCEAN_PT) { Frames.base() }
        Bed.startHelper()
        return Bed.oneCycle(screen, first)
    }

    /**
     * Picks the one gesture that starts at ref and has more than one point, which leaves out taps;
     * zero or several matches fail.
     */
    private fun dragFrom(ref: PointInt) = screen.gestures.single { game.near(ref, it.first()) && it.size > 1 }

    private fun assertPasses(drag: List<android.graphics.PointF>, refs: List<PointInt>) {
        assertEquals(refs.size, drag.size)
        refs.zip(drag).forEach { (r, p) -> assertTrue("$r ~ $p", game.near(r, p)) }
    }

    @Test
    fun fromTheBaseHarvestsRipePlotsAndPlantsThemWithTheEmptyOnes() {
        // Seed slot 3 is among the available seeds, so the preferred slot is the one used.
        val log = runFarm(Frames.base(), preferred = 3, seeds = setOf(1, 3))
        assertTrue(log, "Xong 🌾 +6" in log)
        assertEquals(1, game.tapped(FactoryVision.BASE_FARM_PLOT_ANCHOR_PT))
        assertPasses(dragFrom(FactoryVision.FARM_SICKLE_PT), listOf(FactoryVision.FARM_SICKLE_PT, plots[0], plots[3]))
        // The seed drag covers plots 0, 1, 3 and 4 and skips the growing and unknown plots.
        assertPasses(dragFrom(vision.farmSeedCenterRef(3)), listOf(vision.farmSeedCenterRef(3), plots[0], plots[1], plots[3], plots[4]))
        val st = BotTelemetry.snapshot()
        assertEquals(FarmSnapshot(6, 1, 0, 4, 2, "Gặt 2 • Trồng 4 • Đang lớn 1/6"), st.farm)
        assertEquals(4, st.totalPlanted)
        Bed.press("▾")
        assertEquals("🌾 Nông Trại: Gặt 2 • Trồng 4 • Đang lớn 1/6", Views.find(Bed.overlay(), "🌾 Nông Trại:").text.toString())
    }

    @Test
    fun aMissingPreferredSeedFallsBackToTheFirstAvailable() {
        // Starting on the farm screen skips the base anchor; seed 0 is absent, so slot 2 from {2,
        // 4} is used.
        runFarm(Frames.farm(start), preferred = 0, seeds = setOf(2, 4))
        assertEquals(0, game.tapped(FactoryVision.BASE_FARM_PLOT_ANCHOR_PT))
        assertPasses(dragFrom(vision.farmSeedCenterRef(2)), listOf(vision.farmSeedCenterRef(2), plots[0], plots[1], plots[3], plots[4]))
    }

    @Test
    fun withNoSeedNothingIsPlanted() {
        val log = runFarm(Frames.farm(start), preferred = -1, seeds = emptySet())
        assertTrue(log, "Không còn hạt giống dùng được — không gieo trồng." in log)
        assertEquals(0, BotTelemetry.snapshot().totalPlanted)
        // Both ripe plots still count as harvested when planting is skipped.
        assertEquals(2, BotTelemetry.snapshot().farm.harvestedTotal)
    }
}
