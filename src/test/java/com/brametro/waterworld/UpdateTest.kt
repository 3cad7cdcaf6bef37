/*
 * Runs the update checker against a real HTTPS server started from stubs/update-server/start.sh on
 * a free local port. The server serves files the tests write into a temporary folder: version.json
 * in the app's own manifest format, or release.json in GitHub release format with a sha256 line in
 * its body. Each test points the app at one of these files through the Cài đặt tab. It then waits
 * for the resulting dialog, toast or started intent while idling the main looper, because the
 * network work completes outside the test thread. The client trusts the server's self-signed
 * certificate through the trust-store properties set in setUp.
 */
package com.brametro.waterworld

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.widget.EditText
import android.widget.TextView
import com.brametro.waterworld.device.PhoneSystem
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Kiểm tra và tải cập nhật qua máy chủ thay thế stubs/update-server (HTTPS trên localhost). */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    companion object {
        /**
         * One folder shared by all tests and served by the server.
         */
        private val folder = kotlin.io.path.createTempDirectory("update-server").toFile()
        /**
         * Binding port 0 yields a free port number; the socket is closed and the number is passed
         * to the server script.
         */
        private val port = ServerSocket(0).use { it.localPort }
        /**
         * 300,000 deterministic bytes, each (i·31) mod 251; for example, index 9 gives 279 mod 251
         * = 28. The size is about 0.29 MB, as the progress text expects.
         */
        private val apk = ByteArray(300_000) { (it * 31 % 251).toByte() }
        /**
         * The lowercase hex SHA-256 of the payload, 64 characters, placed in the manifests.
         */
        private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        /**
         * Lazy, so the server starts once per JVM, when setUp first touches it. The APK is written
         * before start, output goes to target/update-server/server.log, and a shutdown hook
         * destroys the process.
         */
        private val server: Process by lazy {
            File(folder, "app.apk").writeBytes(apk)
            val log = File("target/update-server/server.log").apply { parentFile.mkdirs() }
            val p = ProcessBuilder("bash", "stubs/update-server/start.sh", folder.path, "$port")
                .redirectErrorStream(true).redirectOutput(log).start()
            Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
            // Tries a TCP connection up to 300 times, 100 ms apart (about 30 seconds), and returns
            // once one succeeds.
            repeat(300) { if (runCatching { Socket("localhost", port).close() }.isSuccess) return@lazy p; Thread.sleep(100) }
            throw AssertionError("Máy chủ cập nhật không chạy")
        }
    }

    private val base get() = "https://localhost:$port"
    private lateinit var activity: MainActivity
    private val root get() = activity.window.decorView

    @Before
    fun setUp() {
        // Reading isAlive forces the lazy server to start before the app makes any request.
        server.isAlive
        Bed.reset()
        Bed.settings { it }
        // Client tin chứng chỉ tự ký qua javax.net.ssl.trustStore.
        System.setProperty("javax.net.ssl.trustStore", "target/update-server/keystore.p12")
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        // A new default TLS context is built after the trust-store properties are set, and its
        // socket factory becomes the default for HttpsURLConnection.
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, null, null) }.socketFactory)
        activity = PhoneSystem.launch().get()
    }

    /**
     * Idles the main looper up to 300 times, 50 ms apart (about 15 seconds), and fails with the
     * given description if the condition never holds.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(50)
        }
        throw AssertionError("Không thấy: $what")
    }

    /**
     * versionName is derived from the code: 12 gives "5.4.0", which is the version in the dialog
     * title below.
     */
    private fun versionJson(code: Int, sha256: String = sha, force: Boolean = false) = File(folder, "version.json").writeText(
        JSONObject().put("versionCode", code).put("versionName", "5.${code - 8}.0").put("apkUrl", "$base/app.apk")
            .put("sha256", sha256).put("changelog", "Sửa lỗi nhà máy").put("forceUpdate", force).toString()
    )

    /**
     * A release with one asset whose download URL points at the served APK, with the checksum
     * given as a line in the body.
     */
    private fun release(tag: String) = File(folder, "release.json").writeText(
        JSONObject().put("tag_name", tag).put("body", "Bản mới\nsha256: $sha")
            .put("assets", JSONArray().put(JSONObject().put("name", "brametro.apk").put("browser_download_url", "$base/app.apk")))
            .toString()
    )

    /**
     * The EditText must be the only one on the tab; the link is saved before the manual check is
     * clicked.
     */
    private fun checkManually(url: String) {
        Views.find(root, "Cài đặt").performClick()
        Views.all(root).filterIsInstance<EditText>().single().setText(url)
        Views.find(root, "Lưu link").performClick()
        Views.find(root, "Kiểm tra cập nhật").performClick()
    }

    /**
     * Returns the latest dialog, so tests reset ShadowAlertDialog before a second check to avoid
     * getting the old one back.
     */
    private fun offered(): AlertDialog {
        waitFor("hộp thoại") { ShadowAlertDialog.getLatestAlertDialog() != null }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun newerVersionIsOfferedAndForcedOneCannotBeDismissed() {
        versionJson(12)
        checkManually("$base/version.json")
        val dialog = offered()
        assertEquals("Có bản mới: v5.4.0", shadowOf(dialog).title)
        assertEquals("Sửa lỗi nhà máy", shadowOf(dialog).message)
        assertEquals("Để sau", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        dialog.dismiss()
        ShadowAlertDialog.reset()
        versionJson(12, force = true)
        Views.find(root, "Kiểm tra cập nhật").performClick()
        val forced = offered()
        assertEquals("Cập nhật ngay", forced.getButton(AlertDialog.BUTTON_POSITIVE).text)
        // A forced update has no negative button text and cannot be cancelled.
        assertTrue(forced.getButton(AlertDialog.BUTTON_NEGATIVE).text.isNullOrEmpty())
        assertFalse(shadowOf(forced).isCancelable)
    }

    @Test
    fun sameVersionIsReportedOnlyOnTheManualCheckAndABadLinkIsRefused() {
        versionJson(10)
        checkManually("$base/version.json")
        // versionCode 10 counts as current. The toast names v5.1.0 rather than the manifest's
        // "5.2.0", so the version shown is not taken from the manifest.
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == "Bạn đang dùng bản mới nhất (v5.1.0)." }
        // Bản phát hành cùng phiên bản (so theo semver) cũng không phải bản mới.
        ShadowToast.reset()
        release("v5.1.0")
        checkManually("$base/release.json")
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == "Bạn đang dùng bản mới nhất (v5.1.0)." }
        // A plain http link is rejected with the https-only error.
        checkManually("http://localhost:$port/version.json")
        waitFor("lỗi") { ShadowToast.getTextOfLatestToast() == "Lỗi kiểm tra cập nhật: Link cập nhật phải bắt đầu bằng https://" }
        // Lần tự động khi mở app: không hộp thoại, không toast.
        Bed.settings { it.copy(updateManifestUrl = "$base/version.json", autoCheckUpdates = true) }
        // The toast count is recorded before the relaunch, and 40 idles 50 ms apart (about 2
        // seconds) must add no toast and no dialog.
        val toasts = ShadowToast.shownToastCount()
        PhoneSystem.launch()
        repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        assertEquals(toasts, ShadowToast.shownToastCount())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun githubReleaseIsDownloadedCheckedAndHandedToTheInstaller() {
        release("v5.2.0")
        // The permission to install packages is granted so that the download goes on to the
        // installer intent.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        checkManually("$base/release.json")
        val dialog = offered()
        assertEquals("Có bản mới: v5.2.0", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var install: Intent? = null
        waitFor("trình cài đặt") { install = shadowOf(activity).nextStartedActivity; install != null }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        // The APK is stored in cacheDir/updates/update.apk and handed over through the app's
        // FileProvider.
        assertEquals("content://com.brametro.waterworld.fileprovider/updates/update.apk", install!!.data.toString())
        assertTrue(File(activity.cacheDir, "updates/update.apk").readBytes().contentEquals(apk))
        val progress = Views.all(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView)
            .filterIsInstance<TextView>().single { it.text.startsWith("Đang tải") }.text.toString()
        // 300,000 / 1,048,576 ≈ 0.286, shown as 0.29 MB; the regex accepts either a dot or a comma
        // as the decimal sign, depending on locale.
        assertTrue(progress, Regex("""Đang tải v5\.2\.0: 100% \(0[.,]29 / 0[.,]29 MB\)""").matches(progress))
    }

    @Test
    fun wrongShaIsRefusedAndWithoutInstallPermissionTheSystemScreenOpens() {
        // A checksum of 64 zeros does not match the payload, so the download is refused and
        // neither the final file nor the .part file remains.
        versionJson(11, sha256 = "0".repeat(64))
        checkManually("$base/version.json")
        offered().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("lỗi SHA") { ShadowToast.getTextOfLatestToast()?.startsWith("Lỗi tải cập nhật: Mã SHA-256 không khớp") == true }
        assertFalse(File(activity.cacheDir, "updates/update.apk").exists())
        assertFalse(File(activity.cacheDir, "updates/update.apk.part").exists())

        versionJson(11)
        ShadowAlertDialog.reset()
        // Without permission to install packages, accepting the update opens the system's
        // unknown-sources screen.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        Views.find(root, "Kiểm tra cập nhật").performClick()
        offered().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var next: Intent? = null
        waitFor("màn cài đặt hệ thống") { next = shadowOf(activity).nextStartedActivity; next != null }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, next!!.action)
    }
}
