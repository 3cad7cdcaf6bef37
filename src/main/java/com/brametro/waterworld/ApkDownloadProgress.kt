package com.brametro.waterworld

import android.app.AlertDialog
import android.widget.ProgressBar
import android.widget.TextView

internal class ApkDownloadProgress(
    private val updateCheckActivity: MainActivity,
    private val updateCheckDialog: AlertDialog,
    private val updateCheckProgressBar: ProgressBar,
    private val updateCheckProgressText: TextView,
    val updateCheckInfo: UpdateInfo,
) : Function3<Int, Long, Long, Unit> {
    override fun invoke(percent: Int, downloaded: Long, total: Long) {
            // The callback may run off the main thread, so views are only touched on the UI
            // thread.
            updateCheckActivity.runOnUiThread {
                // Updates arriving after the dialog is dismissed are dropped.
                if (!updateCheckDialog.isShowing) return@runOnUiThread
                // 1572864 bytes gives "1.50"; the decimal separator follows the device locale.
                val downloadedMb = String.format("%.2f", downloaded / (1024.0 * 1024.0))
                // A total of zero or less means the size is unknown and is shown as "?".
                val totalMb = if (total > 0) String.format("%.2f", total / (1024.0 * 1024.0)) else "?"
                // A negative percent switches the bar to indeterminate and shows only the
                // downloaded size.
                if (percent >= 0) {
                    updateCheckProgressBar.isIndeterminate = false
                    updateCheckProgressBar.progress = percent
                    updateCheckProgressText.text = "Đang tải v${updateCheckInfo.versionName}: $percent% ($downloadedMb / $totalMb MB)"
                } else {
                    updateCheckProgressBar.isIndeterminate = true
                    updateCheckProgressText.text = "Đang tải v${updateCheckInfo.versionName}: $downloadedMb MB..."
                }
            }
    }
}
