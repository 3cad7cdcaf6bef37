/*
 * Asks the manifest URL whether a newer build exists and offers it in a dialog whose positive
 * button starts the download. The manual flag decides whether the user sees toasts for "already
 * latest" and for errors. Automatic checks only write failures to the log. A forced update gives a
 * dialog that cannot be cancelled and has no "later" button.
 */
package com.brametro.waterworld

import android.app.AlertDialog
import android.widget.Toast
import kotlinx.coroutines.CancellationException

internal suspend fun MainActivity.checkForAppUpdate(url: String, manual: Boolean) {
    try {
        val updateInfo = AppUpdater.checkForUpdate(url, BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME)

        // The check suspends, so the activity may have closed in the meantime, and then no UI is
        // shown.
        if (isFinishing || isDestroyed) return
        if (updateInfo == null) {
            if (manual) {
                Toast.makeText(
                    this,
                    "Bạn đang dùng bản mới nhất (v${BuildConfig.VERSION_NAME}).",
                    Toast.LENGTH_SHORT,
                ).show()
            }
            return
        }

        AlertDialog.Builder(this)
            .setTitle("Có bản mới: v${updateInfo.versionName}")
            .setMessage(updateInfo.changelog)
            .setCancelable(!updateInfo.forceUpdate)
            .setPositiveButton("Cập nhật ngay") { _, _ ->
                startUpdateDownload(updateInfo)
            }
            .apply {
                if (!updateInfo.forceUpdate) setNegativeButton("Để sau", null)
            }
            .show()
    } catch (e: CancellationException) {
        // Cancellation of the caller's scope is not a failed check; it goes on up.
        throw e
    } catch (e: Throwable) {
        BotLogger.log("[Cập nhật] Kiểm tra thất bại: ${e.message}")
        // Errors reach the user only on manual checks, and only while the activity is still alive.
        if (manual && !isFinishing && !isDestroyed) {
            Toast.makeText(this, "Lỗi kiểm tra cập nhật: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
