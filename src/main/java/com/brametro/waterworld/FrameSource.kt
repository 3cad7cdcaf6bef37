package com.brametro.waterworld

import android.graphics.Bitmap

/** Nguồn khung hình. */
interface FrameSource {
    /** Số thứ tự khung hình mới nhất. */
    val frameSeq: Long

    /** Bản sao khung hình mới nhất. */
    val latestFrameCopy: Bitmap?

    /**
     * Chờ tối đa [timeoutMs] đến khi [predicate] chấp nhận một khung có seq lớn hơn [minSeq],
     * hoặc hết giờ. Trả (khớp hay không, khung hình).
     */
    suspend fun waitUntil(
        timeoutMs: Long,
        minSeq: Long,
        predicate: (Bitmap) -> Boolean
    ): Pair<Boolean, Bitmap?>
}
