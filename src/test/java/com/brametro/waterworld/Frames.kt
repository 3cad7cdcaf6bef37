package com.brametro.waterworld

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.roundToInt

/** Vẽ khung hình thử theo các vùng mà luật pixel của FactoryVision / MergeModule đọc. */
object Frames {
    fun blank(w: Int = 720, h: Int = 1560, color: Int = Color.rgb(90, 90, 90)): Bitmap =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    private fun px(v: Int, size: Int, ref: Int) = (v.toFloat() / ref * size).roundToInt().coerceIn(0, size)

    /** Tô hình chữ nhật theo toạ độ tham chiếu 1080×2340. */
    fun Bitmap.fill(x0: Int, y0: Int, x1: Int, y1: Int, color: Int): Bitmap {
        val l = px(x0, width, 1080); val t = px(y0, height, 2340)
        val r = px(x1, width, 1080).coerceAtLeast(l + 1); val b = px(y1, height, 2340).coerceAtLeast(t + 1)
        return fillPx(l, t, r, b.coerceAtMost(height), color)
    }

    /** Ô vuông tâm (x, y), nửa cạnh [half]. */
    fun Bitmap.box(p: PointInt, half: Int, color: Int) = fill(p.x - half, p.y - half, p.x + half, p.y + half, color)

    /** Vùng có vân sọc (độ lệch chuẩn cao): hai màu xen kẽ theo cột pixel. */
    fun Bitmap.stripes(x0: Int, y0: Int, x1: Int, y1: Int, a: Int, b: Int): Bitmap {
        val l = px(x0, width, 1080); val r = px(x1, width, 1080)
        for (x in l until r) fillPx(x, px(y0, height, 2340), x + 1, px(y1, height, 2340), if (x % 2 == 0) a else b)
        return this
    }

    fun Bitmap.fillPx(l: Int, t: Int, r: Int, b: Int, color: Int): Bitmap {
        val row = IntArray(r - l) { color }
        for (y in t until b) setPixels(row, 0, r - l, l, y, r - l, 1)
        return this
    }

    val GLYPHS = mapOf(
        '0' to listOf(".###.", "#...#", "#...#", "#...#", "#...#", "#...#", ".###."),
        '1' to listOf("..#..", ".##..", "..#..", "..#..", "..#..", "..#..", ".###."),
        '2' to listOf(".###.", "#...#", "....#", "...#.", "..#..", ".#...", "#####"),
        '3' to listOf("####.", "....#", "....#", ".###.", "....#", "....#", "####."),
        '4' to listOf("...#.", "..##.", ".#.#.", "#..#.", "#####", "...#.", "...#."),
        '5' to listOf("#####", "#....", "####.", "....#", "....#", "#...#", ".###."),
        '6' to listOf("..##.", ".#...", "#....", "####.", "#...#", "#...#", ".###."),
        '7' to listOf("#####", "....#", "...#.", "..#..", ".#...", ".#...", ".#..."),
        '8' to listOf(".###.", "#...#", "#...#", ".###.", "#...#", "#...#", ".###."),
        '9' to listOf(".###.", "#...#", "#...#", ".####", "....#", "...#.", ".##.."),
        '/' to listOf("....#", "....#", "...#.", "..#..", ".#...", "#....", "#...."),
    )

    /** Ô số lượng kho "có/cần" của công thức đang chọn, vẽ bằng glyph của digit_templates.json. */
    fun Bitmap.stock(text: String): Bitmap {
        fill(343, 1982, 475, 2028, Color.WHITE)
        val scale = (height / 780).coerceAtLeast(1)
        var x = px(343, width, 1080) + scale
        val top = px(1982, height, 2340) + scale
        for (ch in text) {
            val g = GLYPHS.getValue(ch)
            for ((gy, line) in g.withIndex()) for ((gx, c) in line.withIndex()) if (c == '#') {
                fillPx(x + gx * scale, top + gy * scale, x + (gx + 1) * scale, top + (gy + 1) * scale, Color.BLACK)
            }
            x += 6 * scale
        }
        return this
    }

    val OCEAN = Color.rgb(40, 110, 200)
    val YELLOW = Color.rgb(240, 200, 40)
    val RED = Color.rgb(220, 40, 40)
    val GREEN = Color.rgb(40, 200, 60)

    /** Căn cứ chính: nền biển, dải sàn đáy và tiêu đề địa điểm tối. */
    fun base(w: Int = 720, h: Int = 1560): Bitmap = blank(w, h, OCEAN).apply {
        fill(0, 2290, 1080, 2340, Color.rgb(150, 150, 200))
        fill(20, 180, 140, 240, Color.rgb(40, 40, 60))
    }

    /**
     * Màn nhà máy: nút xanh, cột tiêu đề sáng, nút Sản Xuất; [title] làm vân tiêu đề, [occupied]
     * ô hàng đợi đầy, [unlocked] công thức mở, [selected] đang chọn với kho [stock].
     */
    fun factory(title: Int, occupied: Int, unlocked: Int, selected: Int, stock: String,
                tray: Boolean = false, red: Boolean = false): Bitmap = blank().apply {
        fill(180, 2280, 520, 2330, Color.rgb(56, 56, 118))
        fill(30, 1470, 80, 1760, Color.rgb(229, 233, 244))
        fill(630, 2165, 885, 2250, Color.rgb(84, 113, 176))
        for (i in 0 until 16) fill(180 + i * 42, 1185, 201 + i * 42, 1255, Color.rgb(title, 255 - title, (title * 7) % 256))
        val qx = intArrayOf(115, 285, 455, 625, 795, 965)
        for (i in 0 until occupied) stripes(qx[i] - 40, 1300, qx[i] + 40, 1380, Color.WHITE, Color.BLACK)
        val rx = intArrayOf(170, 355, 540, 725, 910)
        for (i in 0 until unlocked) {
            val cx = rx[i % 5]; val cy = if (i < 5) 1545 else 1720
            fill(cx - 52, cy - 52, cx - 26, cy - 26, Color.rgb(40, 200, 40))
            fill(cx - 76, cy - 76, cx - 56, cy - 56, if (i == selected) Color.WHITE else Color.rgb(60, 60, 60))
        }
        fill(80, 1850, 330, 1970, Color.rgb(selected * 60 % 256, 100, 200))
        stock(stock)
        if (tray) fill(740, 1050, 960, 1120, YELLOW)
        if (red) fill(600, 1990, 700, 2040, RED)
    }

    private val CHECKER = Color.rgb(127, 173, 233)

    /** Góc trên-trái của ô (r, c) trên bàn Hợp Nhất. */
    fun cell(r: Int, c: Int) = PointInt((75 + c * 132.28f).roundToInt(), (660 + r * 132.28f).roundToInt())
    fun cellCenter(r: Int, c: Int) = cell(r, c).let { PointInt(it.x + 66, it.y + 66) }

    /**
     * Màn Hợp Nhất: HUD (nút i, tia sét, kim cương), hai thanh nút dưới sáng, bàn ô nền; [items]
     * là (hàng, cột) → màu vật phẩm, [generator] là ô máy tạo, [order] là ô đơn có nút xanh.
     */
    fun merge(items: Map<Pair<Int, Int>, Int>, generator: Pair<Int, Int>?, order: Int?): Bitmap = blank().apply {
        fill(10, 10, 68, 72, OCEAN)
        fill(85, 10, 140, 75, YELLOW)
        fill(460, 12, 520, 72, OCEAN)
        fill(15, 2135, 155, 2285, Color.rgb(200, 200, 200))
        fill(865, 2135, 1065, 2285, Color.rgb(200, 200, 200))
        fill(75, 660, 1003, 1854, CHECKER)
        for ((rc, color) in items) cell(rc.first, rc.second).let { fill(it.x + 34, it.y + 34, it.x + 92, it.y + 92, color) }
        generator?.let { cell(it.first, it.second) }?.let {
            fill(it.x + 30, it.y + 30, it.x + 80, it.y + 80, Color.rgb(30, 60, 90))
            fill(it.x + 88, it.y + 88, it.x + 122, it.y + 122, YELLOW)
        }
        if (order != null) fill(40 + order * 330, 520, 140 + order * 330, 580, GREEN)
    }

    /** Cảng giao dịch: header xanh, cột giấy sáng; [buttons] là chỉ số nút "Giao" còn xanh. */
    fun tradePort(buttons: Set<Int>): Bitmap = blank().apply {
        fill(150, 375, 290, 445, Color.rgb(100, 130, 200))
        fill(70, 490, 150, 710, Color.rgb(230, 235, 245))
        for (i in buttons) FactoryVision.TRADE_DELIVER_BTNS[i].let { fill(it.x - 90, it.y - 30, it.x + 90, it.y + 30, Color.rgb(60, 120, 220)) }
    }

    /**
     * Mini-game [w]×[h] (Trục Vớt khi [trash] = false, Tàu Nhặt Rác khi true): mũi tên đỏ, mỏ
     * trắng, neo xanh, biển ở giữa; [auto] nút tự động, [end] nút giữa màn (xanh lá Trở Về hoặc
     * tím Kết Thúc của cá mập).
     */
    fun miniGame(trash: Boolean, auto: Boolean, end: Boolean, w: Int = 720, h: Int = 1560): Bitmap = blank(w, h).apply {
        fill(10, 2080, 150, 2220, RED)
        fill(680, 2165, 835, 2225, Color.rgb(30, 60, 160))
        fill(705, 2085, 810, 2170, Color.WHITE)
        fill(540, 640, 980, 1560, OCEAN)
        if (trash) fill(25, 50, 175, 92, Color.rgb(60, 120, 200))
        if (auto) fill(920, 2100, 980, 2160, Color.rgb(40, 100, 220))
        if (end) fill(420, 1720, 660, 1940, if (trash) Color.rgb(180, 60, 210) else Color.rgb(60, 200, 80))
    }

    /** Ruộng: dải màu mép trái; [plots] theo FARM_PLOT_CENTERS; chế độ gặt hoặc trồng với các ô hạt [seeds]. */
    fun farm(plots: List<FarmPlotState>, harvest: Boolean = false, plant: Boolean = false, seeds: Set<Int> = emptySet()): Bitmap =
        blank().apply {
            fill(20, 1860, 45, 2280, Color.rgb(40, 60, 95))
            for ((i, st) in plots.withIndex()) {
                val color = when (st) {
                    FarmPlotState.RIPE -> YELLOW
                    FarmPlotState.GROWING -> Color.rgb(40, 160, 40)
                    FarmPlotState.EMPTY_SOIL -> Color.rgb(140, 90, 50)
                    FarmPlotState.UNKNOWN -> continue
                }
                FactoryVision.FARM_PLOT_CENTERS[i].let { fill(it.x - 45, it.y - 35, it.x + 45, it.y + 35, color) }
            }
            if (harvest) stripes(440, 1960, 640, 2160, Color.WHITE, Color.BLACK)
            if (plant) stripes(50, 1870, 320, 2150, Color.WHITE, Color.BLACK)
            val xs = intArrayOf(95, 260, 425, 590, 755, 920)
            for (slot in seeds) box(PointInt(xs[slot % 6], intArrayOf(1915, 2070, 2225)[slot / 6]), 35, Color.rgb(200, 60, 60))
        }
}
