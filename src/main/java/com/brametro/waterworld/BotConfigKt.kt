@file:JvmName("BotConfigKt")

package com.brametro.waterworld

/** Danh sách các nhà máy mặc định. */
val BUILTIN_FACTORIES: List<String> = listOf(
    "Nhà Máy Khai Thác Nước",
    "Nhà Máy Kim Loại",
    "Nhà Máy Chế Biến Cá",
    "Nhà Bếp Hải Sản",
    "Nhà Bếp Nông Sản",
    "Xây Dựng Nhà Máy Nguyên Liệu",
    "Nhà Máy Vật Liệu Xây Dựng",
    "Xưởng Nội Thất",
    "Xưởng May",
    "Nhà Máy Vật Tư Hàng Ngày",
    "Nhà Máy Đồ Chơi",
    "Nhà Máy Tuyển Chọn Hạt Giống"
)
