package com.brametro.waterworld

import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.brametro.waterworld.device.PhoneSystem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startAsksEachPermissionThenShowsTheBubble() {
        PhoneSystem.grantOverlay(false)
        val activity = PhoneSystem.launch().get()
        val start = Views.find(activity.window.decorView, "▶ Bật trợ lý nổi")
        start.performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        PhoneSystem.grantOverlay(true)
        start.performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        PhoneSystem.connectTouch()
        start.performClick()
        PhoneSystem.answerCapture(activity, ok = true)
        assertNotNull(PhoneSystem.startRequestedService())
        shadowOf(Looper.getMainLooper()).idle()
        val wm = PhoneSystem.app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val overlay = Shadow.extract<ShadowWindowManagerImpl>(wm).views
            .single { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }
        println(BotLogger.snapshot())
        assertNotNull(overlay)
    }
}
