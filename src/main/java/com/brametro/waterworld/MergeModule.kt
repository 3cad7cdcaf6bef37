/*
 * Plays a 7x9 merge board by reading screen frames with fixed pixel rules and sending taps and
 * swipes through an accessibility service. run loops over frames: it checks that the merge screen
 * is still showing, then delivers a ready order if one is found, else merges similar pairs, else
 * taps a generator. The loop stops on an action limit, on repeated failures or when nothing more
 * can be done. classifyBoard turns a frame into CellInfo records whose colour templates feed
 * compareItems and findDisjointMerges. Hashes of failed pairs and stuck order slots are kept in
 * sets for the whole run, so the same images are not tried again at any position.
 */
package com.brametro.waterworld

import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * MergeModule — Hợp Nhất (Merge-2).
 *
 * Reads the 7x9 board from the screen frame with pixel heuristics, merges matching items,
 * delivers ready orders and taps generators. Every item gets a per-image signature (sigHash),
 * so pairs that failed to merge are skipped for the rest of the run, even at other positions.
 */
class MergeModule : AutomationModule {

    override val id: String = "merge"
    override val displayName: String = "Hợp Nhất (Merge-2)"

    override fun isEnabled(settings: BotSettings) = settings.enableMergeModule

    companion object {
        // =========================================================================
        // Constants — 7 column x 9 row grid on the 1080x2340 canvas
        // =========================================================================

        private const val CELL_SIZE = 132
        /**
         * The step between cells is a little larger than CELL_SIZE, so gaps grow across the board:
         * column 6 starts at 75 + 6*132.28 = 868.68, and the grid ends at 75 + 7*132.28 = 1000.96
         * in reference x.
         */
        private const val CELL_STEP = 132.28f
        private const val GRID_X0 = 75f
        /**
         * Rows start at reference y 660; the ninth row ends at 660 + 9*132.28 = 1850.52.
         */
        private const val GRID_Y0 = 660f
        private const val ROWS = 9
        private const val COLS = 7

        // =========================================================================
        // 18+ badge area (reference coords); samples inside it are skipped
        // =========================================================================
        private const val BADGE18_X_MAX = 108
        /**
         * With these bounds, only column 0 of rows 3 and 4 overlaps the badge (row 3 spans about
         * 1057..1189, row 4 about 1189..1321), so only those two cells skip badge samples.
         */
        private const val BADGE18_Y_MIN = 1080
        private const val BADGE18_Y_MAX = 1250

        // =========================================================================
        // Canvas constants — ORDER SLOTS — regions of the 3 order boxes (at the top)
        // =========================================================================

        private data class SlotRect(val idx: Int, val x1: Int, val y1: Int, val x2: Int, val y2: Int)
        /**
         * The three order boxes sit side by side across reference y 380..595; idx gives the slot
         * number shown to the user (idx + 1).
         */
        private val ORDER_SLOTS = listOf(
            SlotRect(0, 10, 380, 315, 595),
            SlotRect(1, 335, 380, 665, 595),
            SlotRect(2, 675, 380, 1005, 595)
        )
    }

    /**
     * The x bound is exclusive and the y range inclusive, so a point at x 107, y 1250 counts as
     * inside.
     */
    private fun isInsideBadge18(refX: Int, refY: Int): Boolean =
        refX < BADGE18_X_MAX && refY in BADGE18_Y_MIN..BADGE18_Y_MAX

    /**
     * Reference centre of a column: for c = 3 it is 75 + 396.84 + 66 = 537.84, rounded to 538.
     * refCenterY works the same way for rows.
     */
    private fun refCenterX(c: Int): Int = (GRID_X0 + c * CELL_STEP + CELL_SIZE / 2f).roundToInt()
    private fun refCenterY(r: Int): Int = (GRID_Y0 + r * CELL_STEP + CELL_SIZE / 2f).roundToInt()

    /**
     * refX and refY are the centroid of the green button pixels in reference coordinates; sig is a
     * hash of the slot's sampled pixels, used to tell whether the same button is still there after
     * a tap.
     */
    private data class OrderButton(val slotIdx: Int, val refX: Int, val refY: Int, val sig: Long)

    // =========================================================================
    // Models
    // =========================================================================

    enum class CellKind { EMPTY, CRATE, COBWEB, GENERATOR, ITEM }

    /**
     * The template fields (smallRgb, fgMask, fgCount, the means and sigHash) are filled only for
     * ITEM and COBWEB cells classified with features; every other cell keeps the defaults, so its
     * sigHash is 0.
     */
    data class CellInfo(
        val r: Int,
        val c: Int,
        val kind: CellKind,
        val hasCheckmark: Boolean = false,
        val isSelected: Boolean = false,
        val smallRgb: FloatArray? = null,
        val fgMask: BooleanArray? = null,
        val fgCount: Int = 0,
        val meanR: Float = 0f,
        val meanG: Float = 0f,
        val meanB: Float = 0f,
        val sigHash: Long = 0L
    )

    /**
     * a is the cell dragged and b the target; kind is "ITEM" or "COBWEB", and run counts a merge
     * as done when a's cell reads EMPTY afterwards.
     */
    data class MergePair(
        val kind: String,
        val a: CellInfo,
        val b: CellInfo,
        val mad: Float
    )

    /**
     * Item pairs are stored with the smaller hash first so either order matches; cobweb pairs are
     * stored as (item, cobweb) in that order.
     */
    private data class PairKey(val h1: Long, val h2: Long)

    /**
     * A cheap gate on each channel comes first, then the Manhattan distance to two reference
     * blues. For (120, 165, 228) the gate passes and d1 = 7 + 8 + 5 = 20, below 42, so the pixel
     * counts as board background.
     */
    private fun isCheckerboardBg(r: Int, g: Int, b: Int): Boolean {
        if (b <= 190 || g <= 130 || r >= 148) return false
        val d1 = abs(r - 127) + abs(g - 173) + abs(b - 233)
        val d2 = abs(r - 110) + abs(g - 154) + abs(b - 220)
        return min(d1, d2) < 42
    }

    /**
     * Scales a reference rectangle to the bitmap and copies it row by row. If the bitmap is half
     * the reference width, x 10..68 becomes 5..34. The clamps keep the box at least 1 pixel wide
     * and tall and inside the bitmap.
     */
    private fun readRefBox(bmp: Bitmap, rx1: Int, ry1: Int, rx2: Int, ry2: Int): IntArray {
        val sx = bmp.width.toFloat() / FactoryVision.REF_W
        val sy = bmp.height.toFloat() / FactoryVision.REF_H
        val bx1 = (rx1 * sx).roundToInt().coerceIn(0, bmp.width - 1)
        val by1 = (ry1 * sy).roundToInt().coerceIn(0, bmp.height - 1)
        val bx2 = (rx2 * sx).roundToInt().coerceIn(bx1 + 1, bmp.width)
        val by2 = (ry2 * sy).roundToInt().coerceIn(by1 + 1, bmp.height)
        val bw = bx2 - bx1
        val bh = by2 - by1
        val pixels = IntArray(bw * bh)
        bmp.getPixels(pixels, 0, bw, bx1, by1, bw, bh)
        return pixels
    }

    /**
     * Four checks run in order and the first failure returns false with its message; (true, "ok")
     * means the HUD and the bottom bar all look normal. Every step of run calls this before it
     * acts on a frame.
     */
    fun isMergeScreen(bmp: Bitmap): Pair<Boolean, String> {
        // Frames smaller than 720x1280 are rejected before any box is read.
        if (bmp.width < 720 || bmp.height < 1280)
            return false to "Kích thước màn hình lạ: ${bmp.width}x${bmp.height}"

        // The top-left icon box must average blue 140 or more.
        val infoButtonPixels = readRefBox(bmp, 10, 10, 68, 72)
        val avgBlue = infoButtonPixels.sumOf { Color.blue(it).toLong() }.toFloat() / infoButtonPixels.size
        if (avgBlue < 140f)
            return false to "Mất nút (i) góc trên trái (có thể đang mở popup)"

        val boltPixels = readRefBox(bmp, 85, 10, 140, 75)
        val boltCount = boltPixels.count { pixel ->
            Color.red(pixel) > 200 && Color.green(pixel) > 180 && Color.blue(pixel) < 95
        }
        // At least 5% of the pixels in the box next to it must be bright yellow (red > 200, green
        // > 180, blue < 95).
        val boltRatio = boltCount.toFloat() / boltPixels.size
        if (boltRatio < 0.05f)
            return false to "Không thấy tia sét Thể Lực (màn hình bị che hoặc đã thoát)"

        val diamondPixels = readRefBox(bmp, 460, 12, 520, 72)
        val diamondCount = diamondPixels.count { pixel ->
            val r = Color.red(pixel); val b = Color.blue(pixel)
            b > 170 && (b - r) > 35
        }
        // The diamond box needs at least 5% strongly blue pixels, where blue > 170 and blue
        // exceeds red by more than 35.
        val diamondRatio = diamondCount.toFloat() / diamondPixels.size
        if (diamondRatio < 0.05f)
            return false to "Không thấy biểu tượng Kim Cương trên HUD"

        val bar1 = readRefBox(bmp, 15, 2135, 155, 2285)
        val bar2 = readRefBox(bmp, 865, 2135, 1065, 2285)
        // Average brightness per channel of the two bottom corner boxes; both must reach 110, so
        // an overlay that darkens either one fails the check.
        val lum1 = bar1.sumOf { (Color.red(it) + Color.green(it) + Color.blue(it)).toLong() }.toFloat() / (bar1.size * 3)
        val lum2 = bar2.sumOf { (Color.red(it) + Color.green(it) + Color.blue(it)).toLong() }.toFloat() / (bar2.size * 3)
        if (lum1 < 110f || lum2 < 110f)
            return false to "Thanh nút dưới bị tối/che bởi popup"

        return true to "ok"
    }

    // =========================================================================
    // Per-cell pixel scan
    // =========================================================================

    private fun samplePx(
        cellX: Int, sx: Float, gx0: Int, cellY: Int, sy: Float, gy0: Int,
        rw: Int, rh: Int, gridPixels: IntArray, dx: Int, dy: Int
    ): Int {
        // Maps a reference offset inside a cell to a bitmap pixel relative to the copied region.
        // Out-of-range samples are clamped to the region's edge, so they repeat border pixels
        // instead of throwing.
        val px = ((cellX + dx) * sx).roundToInt() - gx0
        val py = ((cellY + dy) * sy).roundToInt() - gy0
        return gridPixels[py.coerceIn(0, rh - 1) * rw + px.coerceIn(0, rw - 1)]
    }

    /**
     * Samples fixed areas of one cell on a 2-pixel step, turns each area into a ratio, then picks
     * a kind in a fixed priority order. For ITEM and COBWEB cells it can also build a 32x32 colour
     * template, a foreground mask and a hash that run uses to remember failed pairs.
     */
    private fun classifyCell(
        gridPixels: IntArray, rw: Int, rh: Int, gx0: Int, gy0: Int,
        sx: Float, sy: Float, r: Int, c: Int,
        withFeatures: Boolean = true
    ): CellInfo {
        // cx and cy are the cell's top-left corner in reference coordinates. The gridPixels passed
        // in may be the whole grid or a single cell, because gx0 and gy0 give that buffer's
        // origin.
        val cx = (GRID_X0 + c * CELL_STEP).roundToInt()
        val cy = (GRID_Y0 + r * CELL_STEP).roundToInt()
        // True only for cells whose box overlaps the badge area; for these cells, samples inside
        // the badge are skipped in the background and top-left counts and in the foreground mask.
        val hasBadge = cx < BADGE18_X_MAX && cy + CELL_SIZE >= BADGE18_Y_MIN && cy <= BADGE18_Y_MAX

        fun sp(dx: Int, dy: Int) = samplePx(cx, sx, gx0, cy, sy, gy0, rw, rh, gridPixels, dx, dy)

        var bgRegion = 0; var spCount = 0
        // Background ratio over offsets 14..116 in each direction: 52 x 52 = 2704 samples, fewer
        // if the badge removes some. More than 91% background makes the cell EMPTY.
        for (dy in 14 until 118 step 2) for (dx in 14 until 118 step 2) {
            if (hasBadge && isInsideBadge18(cx + dx, cy + dy)) continue
            spCount++
            val p = sp(dx, dy)
            if (isCheckerboardBg(Color.red(p), Color.green(p), Color.blue(p))) bgRegion++
        }
        val bgRatio = if (spCount > 0) bgRegion.toFloat() / spCount else 0f

        // Share of non-background samples in the top-left block, offsets 12..46 (18 x 18 = 324
        // samples).
        var nonBgCenter = 0; var centerCount = 0
        for (dy in 12 until 48 step 2) for (dx in 12 until 48 step 2) {
            if (hasBadge && isInsideBadge18(cx + dx, cy + dy)) continue
            centerCount++
            val p = sp(dx, dy)
            if (!isCheckerboardBg(Color.red(p), Color.green(p), Color.blue(p))) nonBgCenter++
        }
        val centerNonBg = if (centerCount > 0) nonBgCenter.toFloat() / centerCount else 0f

        // Share of non-background samples near the bottom-right, offsets 92..122 (16 x 16 = 256
        // samples); the badge is not excluded here.
        var nonBgBl = 0; var blCount = 0
        for (dy in 92 until 124 step 2) for (dx in 92 until 124 step 2) {
            blCount++
            val p = sp(dx, dy)
            if (!isCheckerboardBg(Color.red(p), Color.green(p), Color.blue(p))) nonBgBl++
        }
        val blNonBg = nonBgBl.toFloat() / maxOf(1, blCount)

        var yellowBl = 0; var yellowBlCount = 0
        // 400 samples over offsets 84..122; more than 6.5% bright yellow (27 or more samples)
        // marks a generator.
        for (dy in 84 until 124 step 2) for (dx in 84 until 124 step 2) {
            yellowBlCount++
            val p = sp(dx, dy)
            if (Color.red(p) > 220 && Color.green(p) > 195 && Color.blue(p) < 85) yellowBl++
        }
        val hasYellowBlock = yellowBl.toFloat() / maxOf(1, yellowBlCount) > 0.065f

        var greenBand = 0; var greenBandCount = 0
        // 27 rows by 40 columns = 1080 samples; more than 3.5% strong green, so 38 or more, sets
        // hasCheckmark.
        for (dy in 70 until 124 step 2) for (dx in 15 until 95 step 2) {
            greenBandCount++
            val p = sp(dx, dy)
            val red = Color.red(p); val g = Color.green(p); val b = Color.blue(p)
            if (g > 170 && (g - red) > 60 && (g - b) > 80) greenBand++
        }
        val hasSelectCheckmark = greenBand.toFloat() / maxOf(1, greenBandCount) > 0.035f

        var cornTL = 0; var cornTLCount = 0
        // Each corner patch holds 9 x 9 = 81 samples; both patches need more than 8% cyan-green (7
        // or more) for the cell to count as selected.
        for (dy in 4 until 22 step 2) for (dx in 4 until 22 step 2) {
            cornTLCount++
            val p = sp(dx, dy)
            if (Color.green(p) > 220 && Color.red(p) < 130 && Color.blue(p) > 130) cornTL++
        }
        var cornBR = 0; var cornBRCount = 0
        for (dy in 110 until 128 step 2) for (dx in 110 until 128 step 2) {
            cornBRCount++
            val p = sp(dx, dy)
            if (Color.green(p) > 220 && Color.red(p) < 130 && Color.blue(p) > 130) cornBR++
        }
        val isSelectedCell = cornTL.toFloat() / maxOf(1, cornTLCount) > 0.08f &&
                             cornBR.toFloat() / maxOf(1, cornBRCount) > 0.08f

        // The first matching rule wins. A cell that is over 91% background is EMPTY even if yellow
        // is present, and a cell dense in both sampled areas is a CRATE before the yellow test
        // runs.
        val kind = when {
            bgRatio > 0.91f -> CellKind.EMPTY
            centerNonBg > 0.68f && blNonBg > 0.85f -> CellKind.CRATE
            hasYellowBlock -> CellKind.GENERATOR
            blNonBg > 0.78f && centerNonBg <= 0.68f -> CellKind.COBWEB
            else -> CellKind.ITEM
        }

        // Other kinds, and calls with withFeatures false, keep only the flags, so no template or
        // hash is built for them.
        if (!withFeatures || (kind != CellKind.ITEM && kind != CellKind.COBWEB))
            return CellInfo(r, c, kind, hasSelectCheckmark, isSelectedCell)

        // Each template cell averages a 4x4 block of samples, so the 32x32 template covers offsets
        // 0..127 of the cell.
        val tpl = 32; val factor = 4; val tplSize = tpl * tpl
        val smallRgb = FloatArray(tplSize * 3)
        val mask = BooleanArray(tplSize)
        var fgCount = 0
        var fgSumR = 0f; var fgSumG = 0f; var fgSumB = 0f

        for (ty in 0 until tpl) {
            val y0 = ty * factor
            for (tx in 0 until tpl) {
                val x0 = tx * factor
                var rSum = 0; var gSum = 0; var bSum = 0
                for (dy in 0 until factor) for (dx in 0 until factor) {
                    val p = sp(x0 + dx, y0 + dy)
                    rSum += Color.red(p); gSum += Color.green(p); bSum += Color.blue(p)
                }
                val inv = 1f / (factor * factor)
                val mr = rSum * inv; val mg = gSum * inv; val mb = bSum * inv
                val idx = ty * tpl + tx
                smallRgb[idx * 3] = mr; smallRgb[idx * 3 + 1] = mg; smallRgb[idx * 3 + 2] = mb

                // Foreground excludes a 2-block border and the lower-right triangle where tx + ty
                // > 37 (for example tx 29, ty 9), so the bottom-right corner of the cell never
                // enters the mask.
                val insideSafe = tx >= 2 && tx < tpl - 2 && ty >= 2 && ty < tpl - 2 && (tx + ty) <= 37
                // The badge test uses the middle of the 4x4 block (offset +2).
                val outsideBadge = !hasBadge || !isInsideBadge18(cx + x0 + 2, cy + y0 + 2)
                val notChecker = !isCheckerboardBg(mr.roundToInt(), mg.roundToInt(), mb.roundToInt())
                // Uses the same green test as the order buttons, so checkmark pixels are not
                // counted as part of the item.
                val notCheckmarkGreen = !(mg > 165f && (mg - mr) > 55f && (mg - mb) > 70f)
                val isForeground = insideSafe && outsideBadge && notChecker && notCheckmarkGreen
                if (isForeground) { mask[idx] = true; fgCount++; fgSumR += mr; fgSumG += mg; fgSumB += mb }
            }
        }

        // FNV-1a style hash over a coarse 8x8 grid of quantized colours + mask
        var h = -3750763034362895579L
        // Each channel is integer-divided by 24, giving buckets 0..10, so small colour noise
        // inside a bucket leaves the hash unchanged.
        val div = 24
        // Only every 4th template cell in each direction is hashed: 8 x 8 = 64 cells, each mixing
        // three colour buckets and one mask bit.
        for (ty in 0 until tpl step 4) for (tx in 0 until tpl step 4) {
            val i = ty * tpl + tx
            h = h xor (smallRgb[i * 3].toInt() / div and 0xFF).toLong(); h *= 1099511628211L
            h = h xor (smallRgb[i * 3 + 1].toInt() / div and 0xFF).toLong(); h *= 1099511628211L
            h = h xor (smallRgb[i * 3 + 2].toInt() / div and 0xFF).toLong(); h *= 1099511628211L
            h = h xor (if (mask[i]) 1L else 0L); h *= 1099511628211L
        }
        // The divisor is at least 1, so a cell with no foreground gets means of 0 instead of
        // dividing by zero.
        val fc = maxOf(1, fgCount).toFloat()
        return CellInfo(
            r = r, c = c, kind = kind, hasCheckmark = hasSelectCheckmark, isSelected = isSelectedCell,
            smallRgb = smallRgb, fgMask = mask, fgCount = fgCount,
            meanR = fgSumR / fc, meanG = fgSumG / fc, meanB = fgSumB / fc,
            sigHash = h
        )
    }

    /**
     * Copies the whole grid rectangle in one getPixels call so that all 63 cells sample one
     * buffer. The result is the pixels, the row width, and an array holding height, left x and top
     * y.
     */
    private fun readGridRegion(bmp: Bitmap): Triple<IntArray, Int, IntArray> {
        val sx = bmp.width.toFloat() / FactoryVision.REF_W
        val sy = bmp.height.toFloat() / FactoryVision.REF_H
        val gx0 = (GRID_X0 * sx).roundToInt().coerceIn(0, bmp.width - 1)
        val gy0 = (GRID_Y0 * sy).roundToInt().coerceIn(0, bmp.height - 1)
        // Grid edge plus a 2 px margin
        val gx1 = (GRID_X0 + COLS * CELL_STEP + 2f).let { (it * sx).roundToInt().coerceIn(gx0 + 1, bmp.width) }
        val gy1 = (GRID_Y0 + ROWS * CELL_STEP + 2f).let { (it * sy).roundToInt().coerceIn(gy0 + 1, bmp.height) }
        val rw = gx1 - gx0; val rh = gy1 - gy0
        val pixels = IntArray(rw * rh)
        bmp.getPixels(pixels, 0, rw, gx0, gy0, rw, rh)
        // Height and origin are packed into an array because Triple holds only three values.
        return Triple(pixels, rw, intArrayOf(rh, gx0, gy0))
    }

    /**
     * Returns a [row][column] board of 9 x 7 cells, all classified with features from one frame.
     */
    fun classifyBoard(bmp: Bitmap): Array<Array<CellInfo>> {
        val sx = bmp.width.toFloat() / FactoryVision.REF_W; val sy = bmp.height.toFloat() / FactoryVision.REF_H
        val (pixels, rw, gridMeta) = readGridRegion(bmp)
        val rh = gridMeta[0]; val gx0 = gridMeta[1]; val gy0 = gridMeta[2]
        return Array(ROWS) { r -> Array(COLS) { c -> classifyCell(pixels, rw, rh, gx0, gy0, sx, sy, r, c) } }
    }

    /**
     * Copies only one cell's box and classifies it without features, which is cheaper for the
     * polling done after swipes and taps. Samples outside the box are clamped to its edges.
     */
    fun isCellKind(bmp: Bitmap, r: Int, c: Int, expected: CellKind): Boolean {
        val sx = bmp.width.toFloat() / FactoryVision.REF_W; val sy = bmp.height.toFloat() / FactoryVision.REF_H
        val cellX = (GRID_X0 + c * CELL_STEP).roundToInt()
        val cellY = (GRID_Y0 + r * CELL_STEP).roundToInt()
        val x1 = (cellX * sx).roundToInt().coerceIn(0, bmp.width - 1)
        val y1 = (cellY * sy).roundToInt().coerceIn(0, bmp.height - 1)
        val x2 = ((cellX + CELL_SIZE) * sx).roundToInt().coerceIn(x1 + 1, bmp.width)
        val y2 = ((cellY + CELL_SIZE) * sy).roundToInt().coerceIn(y1 + 1, bmp.height)
        val rw = x2 - x1; val rh = y2 - y1
        val pixels = IntArray(rw * rh)
        bmp.getPixels(pixels, 0, rw, x1, y1, rw, rh)
        // gx0 and gy0 are the cell box origin here, so samplePx offsets stay relative to the
        // copied box.
        return classifyCell(pixels, rw, rh, x1, y1, sx, sy, r, c, withFeatures = false).kind == expected
    }

    // =========================================================================
    // Scoring — MAD + chroma; cobweb and item pairs use the same score
    // =========================================================================

    private fun compareItems(a: CellInfo, b: CellInfo): Triple<Float, Float, Float> {
        // Returns (overlap, mad, chroma). The reject value (0, 999, 999) fails every threshold
        // used by findDisjointMerges. Each side needs at least 8 foreground blocks and a template.
        if (a.fgCount < 8 || b.fgCount < 8) return Triple(0f, 999f, 999f)
        val aRgb = a.smallRgb ?: return Triple(0f, 999f, 999f)
        val bRgb = b.smallRgb ?: return Triple(0f, 999f, 999f)
        val aMask = a.fgMask ?: return Triple(0f, 999f, 999f)
        val bMask = b.fgMask ?: return Triple(0f, 999f, 999f)
        // Ratio of the smaller foreground to the larger: 100 and 60 blocks give 0.6 and go on,
        // while 100 and 50 give 0.5 and are rejected.
        val maskOverlap = minOf(a.fgCount, b.fgCount).toFloat() / maxOf(a.fgCount, b.fgCount)
        if (maskOverlap < 0.55f) return Triple(0f, 999f, 999f)

        val dR = abs(a.meanR - b.meanR); val dG = abs(a.meanG - b.meanG); val dB = abs(a.meanB - b.meanB)
        // Rejects pairs whose mean foreground colours differ by more than 24 per channel on
        // average.
        if (((dR + dG + dB) / 3f) > 24f) return Triple(0f, 999f, 999f)

        // Keeps the metrics of the highest-scoring shift; they stay at 0/999/999 if no shift is
        // ever recorded.
        var bestScore = -999f
        var bestOverlap = 0f; var bestMad = 999f; var bestChroma = 999f

        // Compares the masks with b shifted by (dx rows, dy columns); returns true for an early accept/reject
        fun evalShift(dx: Int, dy: Int): Boolean {
            // Only blocks that are foreground in both masks add to the colour sums; union counts
            // blocks set in either mask.
            var common = 0; var union = 0; var sumLum = 0f
            var aR = 0f; var aG = 0f; var aB = 0f; var bRo = 0f; var bGo = 0f; var bBo = 0f
            for (ty in 0 until 32) {
                val rowA = ty * 32
                // Shifts wrap modulo 32, so pixels leaving one edge come back on the other.
                val rowB = ((ty - dx + 32) % 32) * 32
                for (tx in 0 until 32) {
                    val ia = rowA + tx
                    val ib = rowB + ((tx - dy + 32) % 32)
                    val am = aMask[ia]; val bm = bMask[ib]
                    if (am || bm) union++
                    if (am && bm) {
                        common++
                        val ai = ia * 3; val bi = ib * 3
                        val ar = aRgb[ai]; val ag = aRgb[ai + 1]; val ab = aRgb[ai + 2]
                        val br = bRgb[bi]; val bg = bRgb[bi + 1]; val bb = bRgb[bi + 2]
                        sumLum += abs(ar - br) + abs(ag - bg) + abs(ab - bb)
                        aR += ar; aG += ag; aB += ab; bRo += br; bGo += bg; bBo += bb
                    }
                }
            }
            // Fewer than 8 shared blocks leaves this shift unscored.
            if (union == 0 || common < 8) return false
            val overlap = common.toFloat() / union
            // The zero shift runs first; if it overlaps below 0.35, the whole search stops, and
            // since nothing has been recorded yet the caller gets 0/999/999.
            if (dx == 0 && dy == 0 && overlap < 0.35f) return true
            if (overlap < 0.55f) return false
            // mad is the mean absolute per-channel difference over the shared blocks.
            val mad = sumLum / (common * 3f)
            // chroma compares the summed colour of the shared blocks, so it measures a colour cast
            // rather than detail.
            val chroma = (abs(aR - bRo) + abs(aG - bGo) + abs(aB - bBo)) / (common * 3f)
            // With overlap 0.9, mad 10 and chroma 6 the score is 90 - 10 - 3 = 77.
            val score = overlap * 100f - mad - chroma * 0.5f
            if (score > bestScore) { bestScore = score; bestOverlap = overlap; bestMad = mad; bestChroma = chroma }
            // Only the zero shift can accept early, and only for a near-identical match.
            return dx == 0 && dy == 0 && overlap >= 0.84f && mad <= 12f && chroma <= 8f
        }

        if (evalShift(0, 0)) return Triple(bestOverlap, bestMad, bestChroma)
        // Otherwise all 24 other shifts within ±2 blocks are scored, and the best one is returned.
        for (dx in -2..2) for (dy in -2..2) {
            if (dx == 0 && dy == 0) continue
            evalShift(dx, dy)
        }
        return Triple(bestOverlap, bestMad, bestChroma)
    }

    // =========================================================================
    // Merge board search
    // =========================================================================

    private fun crateNeighborsCount(board: Array<Array<CellInfo>>, r: Int, c: Int): Int {
        var n = 0
        if (r > 0 && board[r - 1][c].kind == CellKind.CRATE) n++
        if (r + 1 < ROWS && board[r + 1][c].kind == CellKind.CRATE) n++
        if (c > 0 && board[r][c - 1].kind == CellKind.CRATE) n++
        if (c + 1 < COLS && board[r][c + 1].kind == CellKind.CRATE) n++
        return n
    }

    /**
     * Cobweb merges come first: if any item matches a cobweb, only the single best cobweb pair is
     * returned. Otherwise similar items are grouped and a greedy pass picks pairs with no shared
     * cell, so one batch of swipes never moves the same item twice.
     */
    private fun findDisjointMerges(
        board: Array<Array<CellInfo>>,
        badCobwebs: Set<PairKey>,
        mismatchedItems: Set<PairKey>
    ): List<MergePair> {
        val items = ArrayList<CellInfo>(32); val cobwebs = ArrayList<CellInfo>(24); var emptyCount = 0
        for (r in 0 until ROWS) for (c in 0 until COLS) {
            val cell = board[r][c]
            // CRATE and GENERATOR cells take part in neither matching.
            when (cell.kind) { CellKind.ITEM -> items.add(cell); CellKind.COBWEB -> cobwebs.add(cell); CellKind.EMPTY -> emptyCount++; else -> {} }
        }

        var bestCobwebMerge: MergePair? = null
        var bestCobwebScore = -Float.MAX_VALUE
        // Every item is tried against every cobweb, with looser limits (0.66 / 26 / 15) than item
        // pairs use.
        for (c in items) for (w in cobwebs) {
            if (PairKey(c.sigHash, w.sigHash) in badCobwebs) continue
            val (overlap, mad, chroma) = compareItems(c, w)
            if (overlap >= 0.66f && mad <= 26f && chroma <= 15f) {
                // Each crate next to the cobweb adds 30. With overlap 0.8, mad 10, chroma 6, two
                // crates and no checkmark, the score is 40 + 60 - 10 - 3 = 87.
                val clearAfter = crateNeighborsCount(board, w.r, w.c)
                // Items with a checkmark lose 35, so unmarked items are preferred for cobwebs.
                val checkBonus = if (c.hasCheckmark) -35f else 0f
                val score = overlap * 50f + clearAfter * 30f - mad - chroma * 0.5f + checkBonus
                if (score > bestCobwebScore) {
                    bestCobwebScore = score
                    bestCobwebMerge = MergePair(kind = "COBWEB", a = c, b = w, mad = mad)
                }
            }
        }
        if (bestCobwebMerge != null) return listOf(bestCobwebMerge)

        if (items.size < 2) return emptyList()
        val itemCount = items.size

        data class RawRec(val baseScore: Float, val i: Int, val j: Int, val mad: Float)
        data class ScoredRec(val score: Float, val i: Int, val j: Int, val mad: Float, val gid: Int)
        val adj = Array(itemCount) { ArrayList<Int>() }
        val pairRecs = ArrayList<RawRec>()
        for (i in 0 until itemCount) {
            val a = items[i]
            for (j in i + 1 until itemCount) {
                val b = items[j]
                // The key is ordered by hash, matching how run stores failed item pairs.
                val lo = minOf(a.sigHash, b.sigHash); val hi = maxOf(a.sigHash, b.sigHash)
                if (PairKey(lo, hi) in mismatchedItems) continue
                val (overlap, mad, chroma) = compareItems(a, b)
                // Pairs that pass become graph edges; they also set the groups used for the
                // checkmark rules below.
                if (overlap >= 0.76f && mad <= 24f && chroma <= 12f) {
                    adj[i].add(j); adj[j].add(i)
                    pairRecs.add(RawRec(overlap * 50f - mad - chroma * 0.5f, i, j, mad))
                }
            }
        }

        if (pairRecs.isEmpty()) return emptyList()

        // Connected groups of mutually similar items
        val comp = IntArray(itemCount) { -1 }
        // Iterative depth-first search labels each connected group of similar items and records
        // its size and whether any member has a checkmark.
        val compSizes = ArrayList<Int>(); val compHasCheck = ArrayList<Boolean>(); val stack = ArrayList<Int>()
        for (start in 0 until itemCount) {
            if (comp[start] != -1) continue
            val cid = compSizes.size; comp[start] = cid; stack.add(start)
            var hasCheck = false; var size = 0
            while (stack.isNotEmpty()) {
                val u = stack.removeAt(stack.size - 1); size++
                if (items[u].hasCheckmark) hasCheck = true
                for (v in adj[u]) if (comp[v] == -1) { comp[v] = cid; stack.add(v) }
            }
            compSizes.add(size); compHasCheck.add(hasCheck)
        }

        val scored = ArrayList<ScoredRec>(pairRecs.size)
        for (rec in pairRecs) {
            val cid = comp[rec.i]
            val hasCheck = compHasCheck[cid]
            // Pairs from a group of fewer than 3 items that contains a checkmark are skipped while
            // 3 or more cells are empty. For example, a 2-item group with 5 empty cells is
            // dropped, while a 3-item group stays with a 10-point penalty.
            if (hasCheck && emptyCount >= 3 && compSizes[cid] < 3) continue
            val penalty = if (hasCheck) -10f else 0f
            scored.add(ScoredRec(rec.baseScore + penalty, rec.i, rec.j, rec.mad, cid))
        }

        if (scored.isEmpty()) return emptyList()
        // Highest scores are taken first; matched keeps every item in at most one pair.
        scored.sortByDescending { it.score }
        // compFree starts at the group size and drops by one per accepted pair. Under the
        // checkmark rule a group of 3 accepts one pair (3 to 2) and then refuses the next.
        val compFree = compSizes.toIntArray()
        val matched = HashSet<Int>()
        val merges = ArrayList<MergePair>()
        for (rec in scored) {
            if (rec.i in matched || rec.j in matched) continue
            if ((compHasCheck[rec.gid] && emptyCount >= 3) && compFree[rec.gid] < 3) continue
            matched.add(rec.i); matched.add(rec.j); compFree[rec.gid]--
            merges.add(MergePair(kind = "ITEM", a = items[rec.i], b = items[rec.j], mad = rec.mad))
        }
        return merges
    }

    /**
     * For each order slot it counts strong-green pixels and sums their positions; a slot with
     * enough green is reported with the centroid as its tap point. It also hashes every 4th pixel
     * in both directions to fingerprint the slot.
     */
    private fun detectReadyOrderButtons(bmp: Bitmap): List<OrderButton> {
        val sx = bmp.width.toFloat() / FactoryVision.REF_W; val sy = bmp.height.toFloat() / FactoryVision.REF_H
        val out = ArrayList<OrderButton>(3)
        for (ss in ORDER_SLOTS) {
            val x1 = (ss.x1 * sx).roundToInt().coerceIn(0, bmp.width - 1)
            val y1 = (ss.y1 * sy).roundToInt().coerceIn(0, bmp.height - 1)
            val x2 = (ss.x2 * sx).roundToInt().coerceIn(x1 + 1, bmp.width)
            val y2 = (ss.y2 * sy).roundToInt().coerceIn(y1 + 1, bmp.height)
            val w = x2 - x1; val h = y2 - y1
            val pixels = IntArray(w * h)
            bmp.getPixels(pixels, 0, w, x1, y1, w, h)

            var cnt = 0L; var posSumX = 0L; var posSumY = 0L
            var h64 = -3750763034362895579L
            for (py in 0 until h) {
                val row = py * w
                for (px in 0 until w) {
                    val argb = pixels[row + px]
                    if (((px and 3) == 0) && ((py and 3) == 0)) { h64 = h64 xor argb.toLong(); h64 *= 1099511628211L }
                    val r = Color.red(argb); val g = Color.green(argb); val b = Color.blue(argb)
                    if (g > 165 && (g - r) > 55 && (g - b) > 70) { cnt++; posSumX += px; posSumY += py }
                }
            }
            // The count needed is 1800 scaled by the area factor, with a floor of 800: at scale 1
            // it is 1800, and at scale 0.5 in both directions 450 is raised to 800.
            if (cnt >= (1800f * sx * sy).roundToInt().coerceAtLeast(800)) {
                out.add(OrderButton(
                    slotIdx = ss.idx,
                    refX = ss.x1 + (posSumX.toFloat() / cnt / sx).roundToInt(),
                    refY = ss.y1 + (posSumY.toFloat() / cnt / sy).roundToInt(),
                    sig = h64
                ))
            }
        }
        return out
    }

    /**
     * Counts cells of one kind across all 63 cells.
     */
    private fun countKind(board: Array<Array<CellInfo>>, kind: CellKind): Int {
        var n = 0
        for (r in 0 until ROWS) for (c in 0 until COLS) if (board[r][c].kind == kind) n++
        return n
    }

    // =========================================================================
    // Main run loop
    // =========================================================================

    override suspend fun run(ctx: ModuleContext): Int {
        // The run cannot act without the accessibility service instance and fails at once if it is
        // absent.
        val service = AutoTouchService.instance
            ?: throw IllegalStateException("Chưa bật quyền Trợ năng!")

        val settings = ctx.settings
        val speed = settings.mergeSpeed
        val maxActionsPerCycle = settings.mergeMaxActionsPerCycle

        val startTs = SystemClock.elapsedRealtime()
        // Round-robin index over the generators found each cycle.
        var spawnRr = 0
        var actions = 0
        // Counts consecutive failed single-pair merges; any successful merge resets it.
        var wrongStreak = 0
        // Counts consecutive generator bursts that produced no new item.
        var idleSpawns = 0

        // Persistent across cycles within this run
        val notJoinable = HashSet<PairKey>()
        // These sets last for the whole run, so a pair or slot hash that failed once is skipped in
        // later cycles too.
        val mismatchedItems = HashSet<PairKey>()
        // Hashes of order slots that were tapped but did not clear.
        val badSlots = HashSet<Long>()

        var gain = 0
        var cobwebs = 0
        var ordersDone = 0

        // Reset telemetry for this run
        BotTelemetry.update {
            // Resets the run counters shown in telemetry before the first frame is read.
            it.copy(
                statusLine = "Đang chạy",
                mergeSummary = "Đang đọc bàn…",
                totalMerges = 0,
                totalMergeOrders = 0,
                activeTaskTag = "merge"
            )
        }

        // First frame
        var current: Bitmap? = ctx.frameSource.latestFrameCopy
            ?: throw IllegalStateException("Chưa nhận được khung hình màn hình.")
        // Board already classified from `current`, if any
        var board: Array<Array<CellInfo>>? = null

        // current always holds the frame the loop has yet to recycle; the finally block recycles
        // it if the loop ends while still holding it.
        try {
            // Each merge attempt, order tap and generator tap counts as an action, and a cancelled
            // coroutine ends the loop at its next check.
            while (coroutineContext.isActive && actions < maxActionsPerCycle) {
                // Takes the frame carried over from the last step, or a fresh one if none was
                // kept.
                val bmp = current ?: ctx.frameSource.latestFrameCopy
                    ?: throw IllegalStateException("Mất khung hình MediaProjection.")
                // From here on every path recycles this frame itself
                current = null

                // Safety checks
                val (isMerge, reason) = isMergeScreen(bmp)
                // A failed screen check throws with the reason instead of returning a count.
                if (!isMerge) {
                    bmp.recycle()
                    throw IllegalStateException("Dừng Hợp Nhất an toàn: $reason")
                }

                // Deliver a ready order at once
                val orders = detectReadyOrderButtons(bmp)
                    .filter { it.sig !in badSlots }
                // Ready orders take priority over merging and spawning.
                if (orders.isNotEmpty()) {
                    val target = orders[0]
                    // The screen point is computed before the frame is recycled, because
                    // toScreenPoint takes the bitmap.
                    val p0 = ctx.vision.toScreenPoint(bmp, PointInt(target.refX, target.refY))
                    bmp.recycle()

                    ctx.onStatus("🧩 Giao đơn #${target.slotIdx + 1}...")
                    BotLogger.log("[Hợp Nhất] Giao đơn #${target.slotIdx + 1} tại (${target.refX}, ${target.refY})")
                    service.tapMergeSafe(p0.x.toFloat(), p0.y.toFloat(), target.refX, target.refY, 20L)
                    // Gives the delivery time to change the screen before the slot is checked
                    // again.
                    delay(650L)
                    val orderBmp = ctx.frameSource.latestFrameCopy
                        ?: throw IllegalStateException("Mất khung hình sau giao đơn.")
                    val (stillMerge, backReason) = isMergeScreen(orderBmp)
                    if (!stillMerge) {
                        orderBmp.recycle()
                        throw IllegalStateException("Dừng Hợp Nhất an toàn (sau giao đơn): $backReason")
                    }
                    val stillThere = detectReadyOrderButtons(orderBmp)
                    // If a button with the same hash is still visible, the slot goes into badSlots
                    // and is filtered out until a later success clears the set.
                    if (stillThere.any { it.sig == target.sig }) {
                        badSlots.add(target.sig)
                    } else {
                        ordersDone++
                        badSlots.clear()
                        // telemetry update
                        BotTelemetry.update {
                            it.copy(
                                totalMerges = gain,
                                totalMergeOrders = ordersDone
                            )
                        }
                    }
                    actions++
                    current = orderBmp
                    board = null
                    continue
                }

                // Read the board
                val b = board ?: classifyBoard(bmp)
                val emptyCount = countKind(b, CellKind.EMPTY)
                val pairs = findDisjointMerges(b, notJoinable, mismatchedItems)

                if (pairs.isNotEmpty()) {
                    // Caps the batch at the actions left, with at least one pair.
                    val maxBurst = max(1, maxActionsPerCycle - actions)
                    val todo = if (pairs.size > maxBurst) pairs.subList(0, maxBurst) else pairs

                    // The frame sequence number is taken before any swipe and passed to waitUntil
                    // with the predicate.
                    val beforeSeq = ctx.frameSource.frameSeq
                    ctx.onStatus("🧩 Đang gộp ${todo.size} cặp (trống $emptyCount)...")
                    for ((i, p) in todo.withIndex()) {
                        val s1 = ctx.vision.toScreenPoint(bmp, PointInt(refCenterX(p.a.c), refCenterY(p.a.r)))
                        val s2 = ctx.vision.toScreenPoint(bmp, PointInt(refCenterX(p.b.c), refCenterY(p.b.r)))
                        // Merge swipe
                        service.dragMergeSafe(
                            s1.x.toFloat(), s1.y.toFloat(), s2.x.toFloat(), s2.y.toFloat(),
                            refCenterX(p.a.c), refCenterY(p.a.r), refCenterX(p.b.c), refCenterY(p.b.r),
                            speed.swipeMs
                        )
                        // The gap is only between swipes, not after the last one.
                        if (i < todo.size - 1) delay(speed.interSwipeMs)
                    }
                    // Screen points for all pairs were computed above, so the frame can be
                    // recycled now.
                    bmp.recycle()

                    // A merged pair leaves its source cell a empty, so the wait watches those
                    // cells.
                    val affected = todo.map { it.a.r to it.a.c }
                    val wr = ctx.frameSource.waitUntil(450L, beforeSeq) { nb ->
                        affected.any { (row, col) ->
                            isCellKind(nb, row, col, CellKind.EMPTY)
                        }
                    }
                    // Only the frame part of the wait result is used here, and it is recycled if
                    // present.
                    wr.second?.recycle()
                    delay(65L)

                    val afterBmp = ctx.frameSource.latestFrameCopy
                        ?: throw IllegalStateException("Mất khung hình sau hợp nhất.")

                    val (stillMerge2, reason2) = isMergeScreen(afterBmp)
                    if (!stillMerge2) {
                        afterBmp.recycle()
                        throw IllegalStateException("Dừng Hợp Nhất an toàn (sau gộp): $reason2")
                    }

                    // The new board decides each pair's outcome and is reused by the next cycle.
                    val after = classifyBoard(afterBmp)
                    for (p in todo) {
                        // A pair counts as merged only if its source cell is now EMPTY.
                        if (after[p.a.r][p.a.c].kind == CellKind.EMPTY) {
                            gain++
                            if (p.kind == "COBWEB") cobwebs++
                            badSlots.clear()
                            // telemetry update
                            BotTelemetry.update {
                                it.copy(
                                    totalMerges = gain,
                                    totalMergeOrders = ordersDone
                                )
                            }
                            wrongStreak = 0
                        } else if (todo.size == 1) {
                            if (p.kind == "COBWEB") notJoinable.add(PairKey(p.a.sigHash, p.b.sigHash))
                            else mismatchedItems.add(PairKey(minOf(p.a.sigHash, p.b.sigHash), maxOf(p.a.sigHash, p.b.sigHash)))
                            wrongStreak++
                        }
                        actions++
                    }
                    // Eight single-pair failures in a row end the run normally with a summary
                    // rather than an exception.
                    if (wrongStreak >= 8) {
                        afterBmp.recycle()
                        BotLogger.log("[Hợp Nhất] Quá nhiều cặp không gộp được liên tiếp — tạm dừng.")
                        break
                    }
                    // The checked post-merge frame and board carry over, so the next cycle skips
                    // reading and classifying again.
                    current = afterBmp
                    board = after
                    continue
                }

                // Generators
                val generators = b.flatMap { row -> row.filter { it.kind == CellKind.GENERATOR } }

                // No generator visible: wait and re-read the board up to 2 times
                if (generators.isEmpty()) {
                    var generatorFound = false
                    var retryCount = 0
                    while (retryCount < 2) {
                        delay(350L)
                        val freshBmp = ctx.frameSource.latestFrameCopy ?: break
                        val (okMerge2, _) = isMergeScreen(freshBmp)
                        if (!okMerge2) {
                            freshBmp.recycle()
                            break
                        }
                        val tempB = classifyBoard(freshBmp)
                        val newGenerators = tempB.flatMap { row -> row.filter { it.kind == CellKind.GENERATOR } }
                        if (newGenerators.isNotEmpty()) {
                            // A fresh board with a generator replaces the old frame and board for
                            // the next cycle.
                            bmp.recycle()
                            current = freshBmp
                            board = tempB
                            generatorFound = true
                            break
                        }
                        freshBmp.recycle()
                        retryCount++
                    }
                    // Without a generator after the retries, the run finishes normally.
                    if (!generatorFound) {
                        bmp.recycle()
                        BotLogger.log("[Hợp Nhất] Không còn máy tạo hoạt động (đang hồi hoặc hết) — hoàn tất.")
                        break
                    }
                    continue
                }

                // Spawning needs at least two empty cells; with fewer and no pairs left, the run
                // stops.
                if (emptyCount < 2) {
                    bmp.recycle()
                    BotLogger.log("[Hợp Nhất] Bảng chỉ còn $emptyCount ô trống và không còn cặp gộp — dừng sạch.")
                    break
                }

                // With 3 generators, spawnRr values 0, 1, 2, 3 pick generators 0, 1, 2, 0.
                val gen = generators[spawnRr % generators.size]
                spawnRr++
                val rx = refCenterX(gen.c); val ry = refCenterY(gen.r)
                val scrPt = ctx.vision.toScreenPoint(bmp, PointInt(rx, ry))
                // With 4 or more empty cells the burst leaves two cells free, capped by
                // speed.maxBurst: 7 empty with maxBurst 4 gives min(4, 5) = 4. With 3 empty it is
                // min(3, 2) = 2, and with 2 empty it is 1.
                val plen = if (emptyCount >= 4) min(speed.maxBurst, max(1, emptyCount - 2))
                           else min(3, emptyCount - 1)
                // The burst never goes past the actions left in the cycle, but is at least 1.
                val burstLen = min(plen, max(1, maxActionsPerCycle - actions))

                ctx.onStatus("🧩 Sinh đồ (${gen.r},${gen.c}) ×$burstLen • Trống $emptyCount")
                // The tap point is already computed, so the classified frame is released before
                // tapping.
                bmp.recycle()

                // A generator without the detected selection corners gets one extra tap first;
                // that tap is not counted in actions.
                if (!gen.isSelected) {
                    service.tapMergeSafe(scrPt.x.toFloat(), scrPt.y.toFloat(), rx, ry, 20L)
                    delay(110L)
                    val poll = ctx.frameSource.latestFrameCopy
                        ?: throw IllegalStateException("Mất khung hình khi chọn máy tạo.")
                    val (stillMerge3, reason3) = isMergeScreen(poll)
                    poll.recycle()
                    if (!stillMerge3) {
                        throw IllegalStateException("Dừng Hợp Nhất an toàn: $reason3")
                    }
                }

                // Tap the generator; stop after 2 consecutive checks where it is gone
                var tapCount = 0; var goneStreak = 0
                // Each tap is followed by a frame check. If the cell stops reading as GENERATOR on
                // two polls in a row, the burst ends early.
                while (tapCount < burstLen && coroutineContext.isActive) {
                    service.tapMergeSafe(scrPt.x.toFloat(), scrPt.y.toFloat(), rx, ry, 20L)
                    actions++
                    delay(speed.tapGapMs)
                    val tapBmp = ctx.frameSource.latestFrameCopy
                        ?: throw IllegalStateException("Mất khung hình khi sinh đồ.")
                    val (stillMerge4, reason4) = isMergeScreen(tapBmp)
                    if (!stillMerge4) {
                        tapBmp.recycle()
                        throw IllegalStateException("Dừng Hợp Nhất an toàn (trong lượt sinh đồ): $reason4")
                    }
                    val still = isCellKind(tapBmp, gen.r, gen.c, CellKind.GENERATOR)
                    // Any poll that still sees the generator resets the streak.
                    tapBmp.recycle(); if (still) goneStreak = 0 else goneStreak++
                    tapCount++
                    if (goneStreak >= 2) break
                }
                // Short pause before the board is read again after the burst.
                delay(160L)

                val postBmp = ctx.frameSource.latestFrameCopy
                    ?: throw IllegalStateException("Mất khung hình sau sinh đồ.")
                val (stillMerge5, reason5) = isMergeScreen(postBmp)
                if (!stillMerge5) {
                    postBmp.recycle()
                    throw IllegalStateException("Dừng Hợp Nhất an toàn (sau sinh đồ): $reason5")
                }
                val postBoard = classifyBoard(postBmp)
                // No new item appeared: count idle bursts
                if (countKind(postBoard, CellKind.EMPTY) >= emptyCount) {
                    idleSpawns++
                    if (idleSpawns >= max(2, generators.size)) {
                        postBmp.recycle()
                        BotLogger.log("[Hợp Nhất] Hết thể lực hoặc máy tạo đang hồi — dừng sạch.")
                        break
                    }
                } else {
                    idleSpawns = 0
                }
                // The checked frame and its board carry into the next cycle.
                current = postBmp
                board = postBoard
            }

            // Summary
            val elapsedSec = (SystemClock.elapsedRealtime() - startTs) / 1000.0
            // Elapsed time is shown with one decimal, such as 12.3s.
            val summary = "🧩 +$gain gộp ($cobwebs nhện) • 🎁 +$ordersDone đơn (${"%.1f".format(elapsedSec)}s)"
            BotTelemetry.update {
                it.copy(
                    mergeSummary = summary
                )
            }
            BotLogger.log("[Hợp Nhất] $summary")
            // The result counts successful merges plus delivered orders.
            return gain + ordersDone

        } catch (e: CancellationException) {
            BotTelemetry.update {
                it.copy(
                    statusLine = "Đã hủy",
                    isRunning = false
                )
            }
            throw e
        } finally {
            // Recycles a frame still held when the loop ended, such as the post-merge frame kept
            // when the action limit stopped the loop.
            current?.recycle()
            BotTelemetry.update {
                it.copy(
                    isRunning = false
                )
            }
        }
    }
}
