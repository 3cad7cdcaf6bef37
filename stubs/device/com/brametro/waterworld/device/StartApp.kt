// STAND-IN: the start of the app under Robolectric, playing the phone system's part. It launches
// MainActivity, grants the overlay permission, connects AutoTouchService and answers the capture
// consent with OK, so that the app's own start runs to the bubble. Then it shows the PNG frames of
// -Dframes=DIR (in name order: the first at once, the next after each gesture), opens the bubble and
// presses the buttons named in -Dpress=a,b,… (their texts, with -Dwait=ms of the phone's time after
// each; a text that is not on the bubble is pressed in MainActivity's current tab, and "=TEXT" types
// TEXT into that tab's first text field), prints the status, the log, the telemetry, the last toast
// and dialog, and saves target/screens/app.png and target/screens/bubble.png. Not a test name:
// `mvn verify` does not run it.
// Start: mvn -B test -Dtest=StartApp -Dframes=DIR -Dpress=1×
package com.brametro.waterworld.device

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.brametro.waterworld.BotLogger
import com.brametro.waterworld.BotTelemetry
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    private fun views(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    private fun byText(root: View, text: String): View? =
        views(root).filterIsInstance<TextView>().firstOrNull { it.text.toString().trim() == text.trim() }

    private fun save(view: View, name: String) {
        val metrics = PhoneSystem.app.resources.displayMetrics
        view.measure(
            View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST)
        )
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        val bmp = Bitmap.createBitmap(view.measuredWidth.coerceAtLeast(1), view.measuredHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.DKGRAY)
        view.draw(Canvas(bmp))
        val file = File("target/screens/$name").apply { parentFile?.mkdirs() }
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Ảnh: ${file.path}")
    }

    @Test
    fun start() {
        val frames = System.getProperty("frames").orEmpty().takeIf { it.isNotBlank() }
            ?.let { dir -> File(dir).listFiles { f -> f.name.endsWith(".png", ignoreCase = true) }?.sortedBy { it.name } }
            .orEmpty()
        val presses = System.getProperty("press").orEmpty().split(',').filter { it.isNotBlank() }
        val waitMs = System.getProperty("wait")?.toLongOrNull() ?: 30_000L

        // The phone's system: launcher, overlay permission, accessibility service.
        val controller = PhoneSystem.launch()
        val activity = controller.get()
        PhoneSystem.grantOverlay()
        PhoneSystem.connectTouch()
        // The app's own start, then the system's consent screen answers OK and starts the service.
        byText(activity.window.decorView, "▶ Bật trợ lý nổi")?.performClick()
        PhoneSystem.answerCapture(activity, ok = true)
        PhoneSystem.startRequestedService()

        var next = 0
        val screen = DeviceScreen()
        fun showNext() {
            if (next < frames.size) screen.show(BitmapFactory.decodeFile(frames[next++].path))
        }
        screen.onGesture = { showNext() }
        showNext()
        screen.run(500)

        val bubble = PhoneSystem.overlayWindows().firstOrNull() ?: error("Bong bóng không hiện")
        val panel = bubble.getChildAt(1) as ViewGroup
        // A finger on the bubble opens the panel (the bubble's own touch listener).
        fun openPanel() {
            if (panel.visibility == View.VISIBLE) return
            for ((action, t) in listOf(MotionEvent.ACTION_DOWN to 0L, MotionEvent.ACTION_UP to 50L)) {
                bubble.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0L, t, action, 10f, 10f, 0))
            }
            screen.run(200)
        }
        for (label in presses) {
            openPanel()
            if (label.startsWith("=")) {
                views(activity.window.decorView).filterIsInstance<EditText>().first().setText(label.drop(1))
                println("Gõ: ${label.drop(1)}")
                continue
            }
            val target = byText(bubble, label) ?: byText(activity.window.decorView, label)
                ?: error("Không có nút \"$label\" trên bong bóng hay trong ứng dụng")
            println("Bấm: $label")
            target.performClick()
            // The phone's time passes a second at a time, each with a little real time for the
            // app's network work (the update check).
            for (passed in 0 until waitMs step 1000L) { screen.run(minOf(1000L, waitMs - passed)); Thread.sleep(50) }
        }

        println("Trạng thái: ${(panel.getChildAt(3) as TextView).text}")
        println("Nhật ký:")
        BotLogger.snapshot().forEach { println("  $it") }
        println("Telemetry: ${BotTelemetry.snapshot()}")
        ShadowToast.getTextOfLatestToast()?.let { println("Thông báo: $it") }
        ShadowAlertDialog.getLatestAlertDialog()?.let { println("Hộp thoại: ${shadowOf(it).title} — ${shadowOf(it).message}") }
        save(activity.window.decorView, "app.png")
        openPanel()
        byText(bubble, "▾")?.performClick()
        screen.run(200)
        save(bubble, "bubble.png")
    }
}
