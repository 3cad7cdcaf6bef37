// STAND-IN: the parts of the phone's system that the app's start needs, under Robolectric: the
// overlay permission, connecting the accessibility service, answering the screen-capture consent
// and starting the service that the app asked for. It does what the system does and no more.
package com.brametro.waterworld.device

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import android.view.WindowManager
import com.brametro.waterworld.AutoTouchService
import com.brametro.waterworld.BotService
import com.brametro.waterworld.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

object PhoneSystem {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The launcher opens the app. */
    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    fun grantOverlay(granted: Boolean = true) = ShadowSettings.setCanDrawOverlays(granted)

    /** The user turned the accessibility service on: the system creates and connects it. */
    fun connectTouch(): AutoTouchService {
        val service = Robolectric.setupService(AutoTouchService::class.java)
        AutoTouchService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        return service
    }

    /** The system's screen-capture consent answers the request the activity made. */
    fun answerCapture(activity: Activity, ok: Boolean): Boolean {
        val request = shadowOf(activity).nextStartedActivityForResult ?: return false
        shadowOf(activity).receiveResult(request.intent, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent())
        return true
    }

    /** The windows the app added over other apps (the bubble). */
    fun overlayWindows(): List<ViewGroup> {
        val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return Shadow.extract<ShadowWindowManagerImpl>(wm).views.filter {
            (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        }.map { it as ViewGroup }
    }

    /** Starts BotService if the app asked for it, as the system would. */
    fun startRequestedService(): ServiceController<BotService>? {
        val intent = shadowOf(app).nextStartedService ?: return null
        return Robolectric.buildService(BotService::class.java, intent).create().startCommand(0, 1)
    }
}
