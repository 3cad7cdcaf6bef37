package com.brametro.waterworld

/**
 * Tốc độ của module Hợp Nhất: thời gian vuốt, nghỉ giữa hai lần vuốt, nghỉ giữa hai lần chạm
 * máy tạo (ms) và số lần chạm tối đa mỗi lượt sinh đồ.
 *
 * Lưu bằng `name` (enum.name) như [TrashCollectMode].
 */
enum class MergeSpeed(
    val label: String,
    val shortLabel: String,
    val swipeMs: Long,
    val interSwipeMs: Long,
    val tapGapMs: Long,
    val maxBurst: Int
) {
    SAFE("An toàn (chậm)", "Chậm", 320L, 180L, 260L, 3),
    NORMAL("Bình thường", "Vừa", 240L, 120L, 180L, 4),
    FAST("Nhanh", "Nhanh", 180L, 80L, 120L, 5),
    TURBO("Turbo (nhanh nhất)", "Turbo", 140L, 50L, 80L, 6);

    /** Chuyển sang tốc độ kế tiếp theo vòng (Chậm → Vừa → Nhanh → Turbo → Chậm). */
    fun next(): MergeSpeed = entries[(ordinal + 1) % entries.size]

    companion object {
        /** Tên null, lạ hoặc đã bỏ thì về TURBO (mặc định). */
        fun fromName(raw: String?): MergeSpeed =
            entries.firstOrNull { it.name == raw } ?: TURBO
    }
}
