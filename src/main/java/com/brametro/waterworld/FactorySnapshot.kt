package com.brametro.waterworld

/** Trạng thái hiển thị 1 nhà máy. */
data class FactorySnapshot(
    val name: String,
    val shortName: String,
    val occupied: Int,
    val recipesSummary: String,
    val stateTag: String,
    val statusLevel: StatusLevel,
    /** Số hàng đang xếp vào nhà máy này. */
    val queuedDelta: Int,
    /** Đã thu hoạch hay chưa. */
    val collected: Boolean
)
