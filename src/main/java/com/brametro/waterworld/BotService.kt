package com.brametro.waterworld

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.IBinder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Dịch vụ nền (foreground, mediaProjection) giữ việc chụp màn hình, [ProductionEngine] và
 * bong bóng [FloatingOverlay]. [MainActivity] khởi động nó với kết quả đồng ý chụp màn hình.
 */
class BotService : Service() {

    companion object {
        const val EXTRA_RESULT_CODE = "capture_result_code"
        const val EXTRA_RESULT_DATA = "capture_result_data"
        private const val CHANNEL_ID = "bot_service"
        private const val NOTIFICATION_ID = 1
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var runJob: Job? = null
    private lateinit var overlay: FloatingOverlay
    private lateinit var engine: ProductionEngine

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        overlay = FloatingOverlay(this, ::startLoop, ::runOnce, ::stopRun, ::closeService)
        engine = ProductionEngine(
            ScreenCapture, FactoryVision(applicationContext), { BotConfig.load(this) }
        ) { overlay.updateStatus(it) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Phải chạy foreground trước khi lấy MediaProjection.
        startAsForeground()
        val data = intent?.getParcelableExtra<Intent>(EXTRA_RESULT_DATA)
        if (data != null) {
            val code = intent.getIntExtra(EXTRA_RESULT_CODE, 0)
            val projection = (getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager)
                .getMediaProjection(code, data)
            if (projection != null) {
                ScreenCapture.start(this, projection)
            } else {
                BotLogger.log("[Chụp màn hình] Không nhận được quyền chụp màn hình.")
            }
        }
        overlay.show()
        return START_NOT_STICKY
    }

    private fun startAsForeground() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_app_logo)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Đang chạy nền • chạm bong bóng để điều khiển")
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /** Chạy [block] nếu chưa có lượt nào; lỗi thì dừng lượt với trạng thái "Dừng: …". */
    private fun launchRun(block: suspend CoroutineScope.() -> Unit) {
        if (runJob?.isActive == true) return
        runJob = scope.launch {
            overlay.setRunningState(true)
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                BotLogger.log("[Dừng] ${e.message}")
                overlay.updateStatus("Dừng: ${e.message}")
            } finally {
                overlay.setRunningState(false)
            }
        }
    }

    private fun runOnce() = launchRun { engine.runSingleCycle() }

    private fun startLoop() = launchRun {
        while (isActive) {
            engine.runSingleCycle()
            delay(BotConfig.load(this@BotService).loopIntervalSec * 1000L)
        }
    }

    private fun stopRun() {
        runJob?.cancel()
        overlay.updateStatus("Đã dừng")
    }

    private fun closeService() {
        runJob?.cancel()
        overlay.hide()
        ScreenCapture.stop()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        scope.cancel()
        overlay.hide()
        ScreenCapture.stop()
        super.onDestroy()
    }
}
