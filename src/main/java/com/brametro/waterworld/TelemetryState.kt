package com.brametro.waterworld

/**
 * Trạng thái live (chỉ chức năng tự động).
 */
data class TelemetryState(
    val isRunning: Boolean = false,
    val activeTaskTag: String = "",
    val cyclesCompleted: Int = 0,
    val totalCrafted: Int = 0,
    val totalCollected: Int = 0,
    val totalPlanted: Int = 0,
    val totalDelivered: Int = 0,
    val totalSalvages: Int = 0,
    val totalTrashCollected: Int = 0,
    val totalMerges: Int = 0,
    val totalMergeOrders: Int = 0,
    val lastCycleSec: Double = 0.0,
    val statusLine: String = "Sẵn sàng • Chọn chức năng trên thanh nổi rồi bấm ▶ Chạy",
    val mergeSummary: String = "Chưa chạy Hợp Nhất",
    val salvageSummary: String = "Chưa chạy Trục Vớt",
    val trashSummary: String = "Chưa chạy Nhặt Rác",
    val factories: Map<String, FactorySnapshot> = emptyMap(),
    val farm: FarmSnapshot = FarmSnapshot(),
)
