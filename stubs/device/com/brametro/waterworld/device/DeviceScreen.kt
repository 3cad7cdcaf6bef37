// STAND-IN: the phone's screen with the game on it, under Robolectric (the game and a real screen
// cannot be had here). It shows the frames it is given by handing each to ScreenCapture as the
// capture's image listener would, sees each gesture that AutoTouchService dispatched (Robolectric
// records them), tells its caller's handler the gesture's screen points, so that the caller may
// show the next frame, and then completes the gesture's callback. It plays no game of its own.
package com.brametro.waterworld.device

import android.accessibilityservice.GestureDescription
import android.graphics.Bitmap
import android.graphics.PointF
import android.os.Looper
import com.brametro.waterworld.AutoTouchService
import com.brametro.waterworld.ScreenCapture
import java.time.Duration
import org.robolectric.Shadows.shadowOf

class DeviceScreen(var onGesture: (List<PointF>) -> Unit = {}) {
    private var seen = 0

    /** Every gesture seen so far, as screen points. */
    val gestures = ArrayList<List<PointF>>()

    /** Shows [frame] on the screen (a copy is handed on, the caller keeps its bitmap). */
    fun show(frame: Bitmap) = ScreenCapture.publishFrame(frame.copy(Bitmap.Config.ARGB_8888, false))

    /** Completes each gesture dispatched since the last call; true when there was one. */
    fun pump(): Boolean {
        val service = AutoTouchService.instance ?: return false
        val dispatched = shadowOf(service).gesturesDispatched
        var any = false
        while (seen < dispatched.size) {
            val g = dispatched[seen++]
            val pts = points(g.description())
            gestures.add(pts)
            onGesture(pts)
            g.callback()?.onCompleted(g.description())
            any = true
        }
        return any
    }

    /** Lets [ms] of the phone's time pass on the main thread, completing gestures as they come. */
    fun run(ms: Long, stepMs: Long = 20L) {
        runUntil(ms, stepMs) { false }
    }

    /** Like [run], but stops as soon as [done] holds; returns whether it did. */
    fun runUntil(maxMs: Long, stepMs: Long = 20L, done: () -> Boolean): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        var passed = 0L
        while (passed < maxMs) {
            looper.idleFor(Duration.ofMillis(stepMs))
            pump()
            looper.idle()
            if (done()) return true
            passed += stepMs
        }
        return done()
    }

    companion object {
        /** The points a gesture passes through, in order. */
        fun points(g: GestureDescription): List<PointF> {
            val out = ArrayList<PointF>()
            for (i in 0 until g.strokeCount) {
                val a = g.getStroke(i).path.approximate(0.5f)
                for (k in 0 until a.size / 3) {
                    val p = PointF(a[3 * k + 1], a[3 * k + 2])
                    if (out.lastOrNull() != p) out.add(p)
                }
            }
            return out
        }
    }
}
