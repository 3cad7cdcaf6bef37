/*
 * Drives MainActivity under Robolectric on a fixed 411×891 dp screen. It clicks views found by
 * their visible text, then reads the stored settings back through BotConfig after each action.
 * setUp resets Bed and applies Bed.settings before launching the activity through PhoneSystem, so
 * the screen renders from that stored state. Every lookup matches exact label text, so renaming a
 * label in the UI breaks these helpers.
 */
package com.brametro.waterworld

import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.brametro.waterworld.device.PhoneSystem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    private lateinit var activity: MainActivity
    /**
     * A getter, so it always reads the decor view of the activity launched in setUp.
     */
    private val root get() = activity.window.decorView
    /**
     * Reloads BotConfig on every access, so each assertion sees what was actually persisted rather
     * than a copy held by the UI.
     */
    private val s get() = BotConfig.load(Bed.app)

    @Before
    fun setUp() {
        Bed.reset()
        Bed.settings { it }
        activity = PhoneSystem.launch().get()
    }

    private fun click(text: String) = Views.find(root, text).performClick()
    /**
     * Matches the switch text exactly and throws NoSuchElementException when no switch carries
     * that label.
     */
    private fun switch(text: String) = Views.all(root).filterIsInstance<Switch>().first { it.text == text }

    /** Nút [sign] (−, +) của hàng có nhãn [label]. */
    private fun step(label: String, sign: String) {
        // Assumes the label's direct parent is the row ViewGroup that also holds the − and +
        // buttons; the cast fails for any other layout.
        val row = Views.find(root, label).parent as android.view.ViewGroup
        Views.all(row).filterIsInstance<TextView>().first { it.text == sign }.performClick()
    }

    @Test
    fun tabsShowTheCurrentSettingsAndEachControlSaves() {
        // Each interval chip must fit on one line at this width; the "20s ✓" chip is the one
        // marked as selected.
        assertTrue(listOf("10s", "20s ✓", "45s", "60s", "120s").all { Views.find(root, it).lineCount == 1 })
        assertTrue(switch("Tự động Hợp Nhất").isChecked)
        // One + gives 50 and one − returns to 45, so this control moves in steps of 5.
        step("Kho mục tiêu", "+")
        assertEquals(50, s.targetStock)
        step("Kho mục tiêu", "−")
        assertEquals(45, s.targetStock)
        click("10s")
        assertEquals(10, s.loopIntervalSec)
        // Two − presses from 10 are expected to stop at 5, not reach 0 or go below.
        repeat(2) { step("Giây nghỉ", "−") }
        assertEquals(5, s.loopIntervalSec)
        click("Turbo (nhanh nhất)")
        assertEquals(MergeSpeed.SAFE, s.mergeSpeed)
        click("Tự chọn")
        // The "Tự chọn" choice is stored as slot 0.
        assertEquals(0, s.farmPreferredSeedSlot)
        step("Số ô ruộng", "+")
        assertEquals(6, s.farmPlotCount)
        step("Số ô ruộng", "−")
        assertEquals(5, s.farmPlotCount)
        // One click on each switch flips it: farm goes off, trash goes on and auto-collect goes
        // off, so they start on, off and on.
        switch("Tự động Nông Trại").performClick()
        assertFalse(s.enableFarmModule)
        switch("Nhặt Rác").performClick()
        assertTrue(s.enableTrashModule)
        switch("Tự nhận khay").performClick()
        assertFalse(s.autoCollect)

        click("Cài đặt")
        // The "🌾 Nông Trại" switch on this tab reflects the farm module turned off on the previous
        // tab.
        switch("⚓ Cảng Thương Mại").performClick()
        assertTrue(s.enableTradePortModule)
        assertFalse(switch("🌾 Nông Trại").isChecked)
        // Link đã gõ còn nguyên sau khi bật công tắc (giao diện dựng lại) rồi mới lưu.
        Views.all(root).filterIsInstance<EditText>().single().setText("https://localhost:8443/version.json")
        switch("Tự kiểm tra cập nhật").performClick()
        assertTrue(s.autoCheckUpdates)
        // Only "Lưu link" persists the typed URL; the switch toggle before it must not drop the
        // text.
        click("Lưu link")
        assertEquals("https://localhost:8443/version.json", s.updateManifestUrl)
    }

    @Test
    fun factoryRulesAndRename() {
        // Registers one new dynamic factory from a 1120-entry signature; the returned name is used
        // below to find its row and rule.
        val sig = IntArray(1120) { 7 }
        val found = DynamicFactoryStore.registerNewFactory(Bed.app, sig)
        click("Nhà máy")
        // Every built-in factory gets its own switch on the "Nhà máy" tab.
        assertTrue(BUILTIN_FACTORIES.all { name -> Views.all(root).any { it is Switch && it.text == name } })
        switch("Nhà Máy Kim Loại").performClick()
        assertFalse(s.ruleFor("Nhà Máy Kim Loại").enabled)

        // Nút của hàng nhà máy mới (dựng lại sau mỗi lần lưu).
        fun foundButton(text: String) = Views.all(root).dropWhile { !(it is Switch && it.text == found) }
            .filterIsInstance<TextView>().first { it.text == text }
        // The first click on the new factory's slot button stores preferredSlot 0.
        foundButton("Ô: tự chọn").performClick()
        assertEquals(0, s.ruleFor(found).preferredSlot)

        // The tab must hold exactly one EditText; single() fails otherwise.
        val edit = Views.all(root).filterIsInstance<EditText>().single()
        edit.setText("  ")
        click("Đổi tên")
        assertTrue(ShadowToast.getTextOfLatestToast().contains("trống hoặc đã có"))
        // A blank name and "Xưởng May" both get the "trống hoặc đã có" toast, and the factory
        // keeps its registered name afterwards.
        Views.all(root).filterIsInstance<EditText>().single().setText("Xưởng May")
        click("Đổi tên")
        assertTrue(ShadowToast.getTextOfLatestToast().contains("trống hoặc đã có"))
        assertTrue(DynamicFactoryStore.isDynamicFactory(Bed.app, found))

        // Tên đã gõ còn nguyên sau khi đổi luật kho (giao diện dựng lại).
        Views.all(root).filterIsInstance<EditText>().single().setText("Xưởng Thuyền")
        // Switching the stock rule from the shared value stores a custom target of 50 for the new
        // factory.
        foundButton("Kho: chung").performClick()
        assertEquals(50, s.ruleFor(found).customTargetStock)
        click("Đổi tên")
        // A successful rename moves the factory to the new name and carries its rule over
        // unchanged.
        assertFalse(DynamicFactoryStore.isDynamicFactory(Bed.app, found))
        assertTrue(DynamicFactoryStore.isDynamicFactory(Bed.app, "Xưởng Thuyền"))
        assertEquals(FactoryCustomRule(true, 0, 50), s.ruleFor("Xưởng Thuyền"))
        assertTrue(Views.all(root).any { it is Switch && it.text == "Xưởng Thuyền" })
    }

    @Test
    fun logTabAndBubbleFollowTheActivity() {
        // Starts the helper service so the overlay exists; it is destroyed at the end of the test.
        val service = Bed.startHelper()
        click("Cài đặt")
        switch("🧹 Nhặt Rác").performClick()
        // Runs the tasks posted to the main looper; without it the overlay would still show its
        // old label.
        shadowIdle()
        assertEquals("🧹 Nhặt rác ✓", Views.find(Bed.overlay(), "🧹 Nhặt rác").text.toString())
        click("Nhật ký")
        BotLogger.log("một dòng mới")
        shadowIdle()
        assertTrue(Views.all(root).filterIsInstance<TextView>().any { "một dòng mới" in it.text })
        // Clearing the log empties both the activity tab and the overlay, and each then shows the
        // same placeholder text.
        click("Xóa nhật ký")
        shadowIdle()
        assertTrue(Views.all(root).filterIsInstance<TextView>().any { it.text == "Chưa có nhật ký." })
        assertTrue(Views.all(Bed.overlay()).filterIsInstance<TextView>().any { it.text == "Chưa có nhật ký." })
        service.destroy()
    }

    /**
     * Runs every task due on the main looper.
     */
    private fun shadowIdle() = org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
}
