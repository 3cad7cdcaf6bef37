package com.brametro.waterworld

/** Toạ độ nguyên (điểm tham chiếu trên khung 1080×2340 hoặc pixel của bitmap). */
data class PointInt(val x: Int, val y: Int)
