/*
 * Walks the start button on MainActivity through its chain of requests. Without overlay permission
 * it opens the overlay settings; with it but without a touch service it opens the accessibility
 * settings; with both it asks for screen-capture consent. Only an accepted consent leads to a
 * requested service and one overlay window. A refused consent shows a toast and requests no
 * service.
 */
package com.brametro.waterworld

import android.os.Looper
import android.provider.Settings
import com.brametro.waterworld.device.PhoneSystem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() {
        Bed.reset()
        Bed.settings { it }
    }

    @Test
    fun startAsksEachPermissionThenShowsTheBubble() {
        PhoneSystem.grantOverlay(false)
        val activity = PhoneSystem.launch().get()
        val start = Views.find(activity.window.decorView, "▶ Bật trợ lý nổi")
        start.performClick()
        // nextStartedActivity consumes the intent, so each click is checked against the intent it
        // started.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        PhoneSystem.grantOverlay(true)
        start.performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        PhoneSystem.connectTouch()
        start.performClick()
        PhoneSystem.answerCapture(activity, ok = true)
        assertNotNull(PhoneSystem.startRequestedService())
        // Runs the posted work of the started service so its overlay window is added before
        // counting.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, Bed.overlayWindows().size)
    }

    @Test
    fun cancelledConsentStartsNothing() {
        PhoneSystem.grantOverlay(true)
        PhoneSystem.connectTouch()
        val activity = PhoneSystem.launch().get()
        Views.find(activity.window.decorView, "▶ Bật trợ lý nổi").performClick()
        PhoneSystem.answerCapture(activity, ok = false)
        assertEquals("Cần cho phép chụp màn hình để trợ lý đọc được game.", ShadowToast.getTextOfLatestToast())
        assertNull(PhoneSystem.startRequestedService())
    }
}
