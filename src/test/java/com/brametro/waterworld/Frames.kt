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
        val row = IntArray(r - l) { color }
        for (y in t until b.coerceAtMost(height)) setPixels(row, 0, r - l, l, y, r - l, 1)
        return this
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
}
