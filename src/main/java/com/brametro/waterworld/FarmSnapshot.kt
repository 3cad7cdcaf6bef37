package com.brametro.waterworld

/** Trạng thái Nông Trại. */
data class FarmSnapshot(
    val plotsTotal: Int = 2,
    val plotsGrowing: Int = 0,
    val plotsEmpty: Int = 0,
    val plantedTotal: Int = 0,
    val harvestedTotal: Int = 0,
    val lastSummary: String = "Chưa quét Nông Trại")
