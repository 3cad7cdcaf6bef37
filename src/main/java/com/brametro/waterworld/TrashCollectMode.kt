package com.brametro.waterworld

/**
 * Chế độ hoạt động của module Nhặt Rác.
 *
 * Lưu an toàn storage bằng `name` (enum.name) — đổi label không làm hỏng setting cũ.
 */
enum class TrashCollectMode(val label: String, val shortLabel: String) {
    BOTH("Cả 2 (Tàu + Rác đảo)", "Cả 2"),
    BOAT_ONLY("Chỉ Tàu Nhặt Rác", "Tàu rác"),
    OCEAN_ONLY("Chỉ Rác quanh đảo", "Rác đảo");

    /** Chuyển sang chế độ kế tiếp theo vòng (Cả 2 → Tàu → Đảo → Cả 2). */
    fun next(): TrashCollectMode = when (this) {
        BOTH -> BOAT_ONLY
        BOAT_ONLY -> OCEAN_ONLY
        OCEAN_ONLY -> BOTH
    }

    companion object {
        /**
         * A null, unknown or removed name falls back to BOTH, so stale stored settings still load.
         */
        fun fromName(raw: String?): TrashCollectMode =
            entries.firstOrNull { it.name == raw } ?: BOTH
    }
}
