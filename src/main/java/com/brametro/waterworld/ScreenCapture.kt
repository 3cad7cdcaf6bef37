package com.brametro.waterworld

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.Display
import kotlinx.coroutines.delay

/**
 * Nguồn khung hình của chương trình: soi màn hình qua [MediaProjection] vào một [ImageReader],
 * đổi mỗi ảnh thành [Bitmap] và phát qua [publishFrame].
 */
object ScreenCapture : FrameSource {
    private const val POLL_MS = 30L

    private var projection: MediaProjection? = null
    private var imageReader: ImageReader? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var captureThread: HandlerThread? = null
    private var latest: Bitmap? = null
    private var seq = 0L

    override val frameSeq: Long
        @Synchronized get() = seq

    /** Bản sao do người gọi sở hữu (tự recycle). */
    override val latestFrameCopy: Bitmap?
        @Synchronized get() = latest?.copy(Bitmap.Config.ARGB_8888, false)

    /** Nhận một khung đã hoàn chỉnh; khung cũ được giải phóng, seq tăng 1. */
    @Synchronized
    fun publishFrame(bmp: Bitmap) {
        latest?.recycle()
        latest = bmp
        seq++
    }

    @Synchronized
    private fun frameNewerThan(minSeq: Long): Pair<Long, Bitmap?> =
        if (seq > minSeq) seq to latestFrameCopy else seq to null

    override suspend fun waitUntil(
        timeoutMs: Long,
        minSeq: Long,
        predicate: (Bitmap) -> Boolean
    ): Pair<Boolean, Bitmap?> {
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        var checkedSeq = minSeq
        while (true) {
            val (s, frame) = frameNewerThan(checkedSeq)
            if (frame != null) {
                checkedSeq = s
                if (predicate(frame)) return true to frame
                frame.recycle()
            }
            if (SystemClock.elapsedRealtime() >= deadline) return false to latestFrameCopy
            delay(POLL_MS)
        }
    }

    /** Bắt đầu soi màn hình bằng [mediaProjection] (kích thước thật của màn hình). */
    @Synchronized
    fun start(context: Context, mediaProjection: MediaProjection) {
        stop()
        val metrics = DisplayMetrics()
        (context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager)
            .getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(metrics)
        val w = metrics.widthPixels
        val h = metrics.heightPixels
        val thread = HandlerThread("ScreenCapture").apply { start() }
        val handler = Handler(thread.looper)
        val reader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2)
        reader.setOnImageAvailableListener({ r ->
            r.acquireLatestImage()?.use { publishFrame(toBitmap(it)) }
        }, handler)
        // Android 14 đòi đăng ký callback trước khi tạo VirtualDisplay.
        mediaProjection.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() {
                if (projection === mediaProjection) stop()
            }
        }, handler)
        projection = mediaProjection
        imageReader = reader
        captureThread = thread
        virtualDisplay = mediaProjection.createVirtualDisplay(
            "BrameTroCapture", w, h, metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, handler
        )
        BotLogger.log("[Chụp màn hình] Bắt đầu ${w}x$h.")
    }

    /** Ảnh RGBA_8888 → Bitmap; mỗi hàng có thể dài hơn chiều rộng (row stride). */
    private fun toBitmap(image: Image): Bitmap {
        val plane = image.planes[0]
        val rowPixels = plane.rowStride / plane.pixelStride
        val padded = Bitmap.createBitmap(rowPixels, image.height, Bitmap.Config.ARGB_8888)
        padded.copyPixelsFromBuffer(plane.buffer)
        if (rowPixels == image.width) return padded
        val bmp = Bitmap.createBitmap(padded, 0, 0, image.width, image.height)
        padded.recycle()
        return bmp
    }

    /** Giải phóng mọi thứ: màn ảo, ImageReader, projection và khung cuối. */
    @Synchronized
    fun stop() {
        virtualDisplay?.release()
        virtualDisplay = null
        imageReader?.close()
        imageReader = null
        projection?.let { projection = null; it.stop() }
        captureThread?.quitSafely()
        captureThread = null
        latest?.recycle()
        latest = null
    }
}
