/*
 * Feeds download progress into an open dialog. Each call with a percent, downloaded bytes and
 * total bytes posts to the UI thread and shows either a filled bar with sizes in MB or a spinning
 * bar with the downloaded size only.
 */
package com.brametro.waterworld

import android.app.AlertDialog
import android.widget.ProgressBar
import android.widget.TextView

internal class ApkDownloadProgress(
    private val activity: MainActivity,
    private val dialog: AlertDialog,
    private val progressBar: ProgressBar,
    private val progressText: TextView,
    val info: UpdateInfo,
) : Function3<Int, Long, Long, Unit> {
    override fun invoke(percent: Int, downloaded: Long, total: Long) {
            activity.runOnUiThread {
                // Updates that arrive after the dialog is closed are dropped, so its views are
                // left alone.
                if (!dialog.isShowing) return@runOnUiThread
                val downloadedMb = String.format("%.2f", downloaded / (1024.0 * 1024.0))
                // A total of zero or less shows as unknown: 5242880 of 0 bytes gives "5.00 / ?
                // MB".
                val totalMb = if (total > 0) String.format("%.2f", total / (1024.0 * 1024.0)) else "?"
                if (percent >= 0) {
                    progressBar.isIndeterminate = false
                    progressBar.progress = percent
                    progressText.text = "Đang tải v${info.versionName}: $percent% ($downloadedMb / $totalMb MB)"
                } else {
                    // A negative percent means the progress is not known.
                    progressBar.isIndeterminate = true
                    progressText.text = "Đang tải v${info.versionName}: $downloadedMb MB..."
                }
            }
    }
}
