package com.brametro.waterworld

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import org.json.JSONObject
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

// Nhận diện màn hình game theo mẫu pixel.
// Toạ độ gốc tham chiếu trên khung 1080×2340; bitmap chụp runtime được quy đổi về
// hệ đó qua hàm sx/sy.
class FactoryVision(private val appContext: Context) {

    companion object {
        const val REF_W = 1080
        const val REF_H = 2340

        private const val EMPTY_QUEUE_STD_THRESHOLD = 12.0   // std < 12 = slot trống
        private const val UNLOCKED_GREEN_MARGIN = 30.0      // mean(G) - max(R,B) > ngưỡng = đã mở khoá
        private const val RED_MISSING_PIXEL_THRESHOLD = 10   // số pixel đỏ ≥ ngưỡng = thiếu nguyên liệu
        private const val COLLECT_YELLOW_PIXEL_THRESHOLD = 250 // số pixel vàng ≥ ngưỡng = có item thu
        private const val SAME_TITLE_DIFF_THRESHOLD = 15.0  // mean abs-diff < ngưỡng = cùng nhà máy
        /**
         * This sits above SAME_TITLE_DIFF_THRESHOLD, leaving a band of 15..24 where titlesAreSame
         * is false yet the diff is still below this value.
         */
        const val TITLE_CHANGED_DIFF_THRESHOLD = 24.0       // mean abs-diff ≥ ngưỡng = tiêu đề đã đổi

        // Các nút điều khiển trong màn nhà máy
        val BACK_BTN = PointInt(75, 2205)
        val NEXT_FACTORY_BTN = PointInt(1035, 785)
        val PRODUCE_BTN = PointInt(755, 2215)
        val COLLECT_TRAY_BTN = PointInt(850, 1070)
        val SHORTCUT_EQUIP_BTN = PointInt(70, 1390)
        val SHORTCUT_TRADE_BTN = PointInt(70, 1530)

        // Hàng queue: 6 cột tại y = QUEUE_Y
        private val QUEUE_XS = intArrayOf(115, 285, 455, 625, 795, 965)
        private const val QUEUE_Y = 1340

        // Lưới công thức 5 cột x 2 hàng
        private val RECIPE_XS = intArrayOf(170, 355, 540, 725, 910)
        private val RECIPE_YS = intArrayOf(1545, 1720)

        // Toạ độ thao tác ở căn cứ chính.
        val BASE_METAL_FACTORY_PT = PointInt(780, 1550)
        val BASE_FARM_PLOT_ANCHOR_PT = PointInt(250, 1550)
        val FARM_CLOSE_OCEAN_PT = PointInt(150, 650)
        // Lưới hạt giống ở đáy màn chọn hạt: 6 cột × 3 hàng.
        private val FARM_SEED_XS = intArrayOf(95, 260, 425, 590, 755, 920)
        private val FARM_SEED_YS = intArrayOf(1915, 2070, 2225)
        // Nút liềm ở màn ruộng.
        val FARM_SICKLE_PT = PointInt(540, 2060)

        val TRADE_CLOSE_BTN = PointInt(1005, 415)
        // Ba nút "Trả Hàng" ở cảng giao dịch.
        val TRADE_DELIVER_BTNS = listOf(
            PointInt(825, 865),
            PointInt(825, 1345),
            PointInt(825, 1825),
        )

        // Nút kết thúc mini-game.
        val MINIGAME_END_BTN = PointInt(540, 1825)

        // Nút auto ở đáy màn mini-game.
        val MINIGAME_AUTO_BTN = PointInt(958, 2135)

        // Tâm các ô đất ở ruộng.
        val FARM_PLOT_CENTERS = listOf(
            PointInt(615, 1080),
            PointInt(500, 1170),
            PointInt(390, 1250),
            PointInt(275, 1340),
            PointInt(730, 990),
            PointInt(500, 990),
        )

        // Điểm chạm để tắt popup phần thưởng.
        val REWARD_DISMISS_PT = PointInt(540, 1600)

    }

    /**
     * Both asset loads run during construction. A missing asset or malformed JSON throws from the
     * constructor.
     */
    private val digitTemplates: Map<Char, FloatArray> = loadDigitTemplates()

    // Chữ ký tiêu đề dựng sẵn (factory_titles.json).
    private val builtinSignatures: Map<String, IntArray> = loadBuiltinSignatures()

    private fun loadDigitTemplates(): Map<Char, FloatArray> {
        val json = appContext.assets.open("digit_templates.json")
            .bufferedReader(Charsets.UTF_8).use { it.readText() }
        val obj = JSONObject(json)
        val out = LinkedHashMap<Char, FloatArray>()
        val it = obj.keys()
        while (it.hasNext()) {
            // Only the first character of each key is used. A later key with the same first
            // character overwrites an earlier one, and empty keys are skipped.
            val k = it.next()
            if (k.isEmpty()) continue
            val arr = obj.getJSONArray(k)
            out[k[0]] = FloatArray(arr.length()) { arr.getDouble(it).toFloat() }
        }
        return out
    }

    private fun loadBuiltinSignatures(): Map<String, IntArray> {
        val json = appContext.assets.open("factory_titles.json")
            .bufferedReader(Charsets.UTF_8).use { it.readText() }
        val obj = JSONObject(json)
        val out = LinkedHashMap<String, IntArray>()
        val it = obj.keys()
        while (it.hasNext()) {
            val k = it.next()
            val arr = obj.getJSONArray(k)
            out[k] = IntArray(arr.length()) { arr.getInt(it) }
        }
        return out
    }

    // Tỉ lệ ref-1080×2340 → bitmap runtime.
    private fun sx(bmp: Bitmap, x: Int): Int = (x.toFloat() / REF_W * bmp.width).roundToInt().coerceIn(0, bmp.width - 1)
    private fun sy(bmp: Bitmap, y: Int): Int = (y.toFloat() / REF_H * bmp.height).roundToInt().coerceIn(0, bmp.height - 1)

    // Đổi một điểm tham chiếu 1080×2340 sang pixel của bitmap hiện tại.
    fun toScreenPoint(bmp: Bitmap, refPoint: PointInt): PointInt =
        PointInt(sx(bmp, refPoint.x), sy(bmp, refPoint.y))

    // Đọc pixel vùng ref-coord (x0..x1, y0..y1) bằng một lần getPixels().
    private fun readRegionPixels(bmp: Bitmap, x0: Int, y0: Int, x1: Int, y1: Int): IntArray {
        val left = sx(bmp, x0); val top = sy(bmp, y0)
        val right = sx(bmp, x1).coerceAtLeast(left + 1)
        val bottom = sy(bmp, y1).coerceAtLeast(top + 1)
        val w = (right - left).coerceAtMost(bmp.width - left)
        val h = (bottom - top).coerceAtMost(bmp.height - top)
        val pixels = IntArray(w * h)
        bmp.getPixels(pixels, 0, w, left, top, w, h)
        return pixels
    }

    private fun meanRgb(bmp: Bitmap, x0: Int, y0: Int, x1: Int, y1: Int): DoubleArray {
        val pixels = readRegionPixels(bmp, x0, y0, x1, y1)
        var sr = 0L; var sg = 0L; var sb = 0L
        for (p in pixels) { sr += Color.red(p); sg += Color.green(p); sb += Color.blue(p) }
        // The region is never empty, so max(1, …) only guards the division.
        val n = max(1, pixels.size).toDouble()
        return doubleArrayOf(sr / n, sg / n, sb / n)
    }

    private fun avgChannelStd(bmp: Bitmap, x0: Int, y0: Int, x1: Int, y1: Int): Double {
        // std trên mỗi kênh (độ lệch chuẩn cơ bản), ghép bằng trung bình ba kênh.
        val pixels = readRegionPixels(bmp, x0, y0, x1, y1)
        // This is the population standard deviation: the divide is by n, not n-1.
        val n = max(1, pixels.size).toDouble()
        var mr = 0.0; var mg = 0.0; var mb = 0.0
        for (p in pixels) { mr += Color.red(p); mg += Color.green(p); mb += Color.blue(p) }
        mr /= n; mg /= n; mb /= n
        var vr = 0.0; var vg = 0.0; var vb = 0.0
        for (p in pixels) {
            val dr = Color.red(p) - mr; val dg = Color.green(p) - mg; val db = Color.blue(p) - mb
            vr += dr * dr; vg += dg * dg; vb += db * db
        }
        val sdr = sqrt(vr / n); val sdg = sqrt(vg / n); val sdb = sqrt(vb / n)
        return (sdr + sdg + sdb) / 3.0
    }

    // ---------- nhận diện màn hình ----------

    // Màn hình nhà máy: ba vùng màu đặc trưng cùng khớp.
    fun isFactoryScreen(bmp: Bitmap): Boolean {
        // Bitmaps smaller than 720×1280 are never classified as this screen.
        if (bmp.width < 720 || bmp.height < 1280) return false
        val btn = meanRgb(bmp, 180, 2290, 500, 2320)
        val header = meanRgb(bmp, 35, 1480, 75, 1750)
        val alert = meanRgb(bmp, 650, 2170, 880, 2240)
        // Each channel must be within ±30 of the reference blue; the header and alert use ±28 and
        // ±55.
        val isBlueBtn = abs(btn[0] - 56) <= 30 && abs(btn[1] - 56) <= 30 && abs(btn[2] - 118) <= 30
        val isHeader = abs(header[0] - 229) <= 28 && abs(header[1] - 233) <= 28 && abs(header[2] - 244) <= 28
        val isAlert = abs(alert[0] - 84) <= 55 && abs(alert[1] - 113) <= 55 && abs(alert[2] - 176) <= 55
        return isBlueBtn && isHeader && isAlert
    }

    // Màn hình ruộng: dải màu ở mép trái phía dưới.
    fun isFarmScreen(bmp: Bitmap): Boolean {
        if (bmp.width < 720 || bmp.height < 1280) return false
        val leftStrip = meanRgb(bmp, 20, 1860, 45, 2280)
        return leftStrip[0] in 15.0..68.0 &&
            leftStrip[1] in 35.0..92.0 &&
            leftStrip[2] in 65.0..125.0
    }

    // Chế độ gặt: vùng điều khiển trái đồng màu, vùng giữa có chi tiết.
    fun isFarmHarvestMode(bmp: Bitmap): Boolean {
        if (!isFarmScreen(bmp)) return false
        val methodMark = avgChannelStd(bmp, 50, 1870, 320, 2150)
        val harvestMark = avgChannelStd(bmp, 440, 1960, 640, 2160)
        // A methodMark of 18..25 is neither harvest nor plant mode.
        return methodMark < 18.0 && harvestMark > 15.0
    }

    fun isFarmPlantMode(bmp: Bitmap): Boolean {
        if (!isFarmScreen(bmp)) return false
        // Chế độ trồng tạo chênh lệch kênh lớn trong vùng điều khiển trái.
        return avgChannelStd(bmp, 50, 1870, 320, 2150) >= 25.0
    }

    // Màn căn cứ chính: không phải nhà máy/ruộng/popup, dải đáy và vùng tiêu đề
    // địa điểm có màu đặc trưng.
    fun isMainBaseScreen(bmp: Bitmap): Boolean {
        if (bmp.width < 720 || bmp.height < 1280) return false
        // Returns false whenever a factory, farm or reward popup is detected, so those screens
        // take precedence.
        if (isFactoryScreen(bmp) || isFarmScreen(bmp) || isRewardPopupScreen(bmp)) return false
        val floor = meanRgb(bmp, 10, 2305, 1070, 2330)
        val isBaseFloor =
            floor[0] in 110.0..205.0 &&
            floor[1] in 110.0..205.0 &&
            floor[2] in 155.0..240.0
        val title = meanRgb(bmp, 35, 195, 125, 225)
        val isLocationTitle =
            title[0] < 130.0 && title[1] < 135.0 && title[2] < 155.0
        return isBaseFloor && isLocationTitle
    }

    // Đếm pixel đỏ của mũi tên quay lại ở góc dưới-trái.
    private fun countRedBackArrowPixels(bmp: Bitmap): Int {
        val pixels = readRegionPixels(bmp, 10, 2080, 150, 2220)
        return pixels.count { Color.red(it) > 195 && Color.green(it) < 85 && Color.blue(it) < 105 }
    }

    // Bố cục đáy của mini-game (mũi tên đỏ, vùng trắng, vùng xanh đậm) cộng
    // phần lớn vùng giữa là nước biển.
    private fun isMiniGameBottomAndOcean(bmp: Bitmap): Boolean {
        // The pixel-count thresholds here are set for the 1080×2340 reference and scale with the
        // bitmap's area, as the regions do. This 140×140 reference box holds about 19,600 pixels,
        // where 7,500 is about 38% at any resolution.
        val areaScale = bmp.width.toDouble() * bmp.height / (REF_W * REF_H)
        if (countRedBackArrowPixels(bmp) < 7_500 * areaScale) return false

        val whiteArea = readRegionPixels(bmp, 705, 2085, 810, 2170)
        val whitePixels = whiteArea.count {
            Color.red(it) > 200 && Color.green(it) > 200 && Color.blue(it) > 200
        }
        if (whitePixels < 4_200 * areaScale) return false

        val darkBlueArea = readRegionPixels(bmp, 680, 2165, 835, 2225)
        val darkBluePixels = darkBlueArea.count { p ->
            Color.blue(p) > 95 && Color.red(p) < 75 && Color.green(p) < 85
        }
        if (darkBluePixels < 2_400 * areaScale) return false

        var sampled = 0
        var oceanPixels = 0
        // The grid has 113 rows (650..1546) and 51 columns (560..960), so 5,763 samples, and 68%
        // of that is 3,918 ocean pixels needed.
        for (y in 650..1550 step 8) {
            for (x in 560..960 step 8) {
                val p = bmp.getPixel(sx(bmp, x), sy(bmp, y))
                val r = Color.red(p); val b = Color.blue(p)
                sampled += 1
                if (b > r + 25 && b > 115 && r < 125) oceanPixels += 1
            }
        }
        return oceanPixels >= (sampled * 0.68).toInt()
    }

    // Mini-game thu vớt: bố cục mini-game và góc trên-trái ít xanh.
    fun isSalvageScreen(bmp: Bitmap): Boolean {
        if (bmp.width < 720 || bmp.height < 1280) return false
        if (isFactoryScreen(bmp) || isFarmScreen(bmp)) return false
        if (!isMiniGameBottomAndOcean(bmp)) return false
        val topLeft = meanRgb(bmp, 25, 50, 175, 92)
        // This test and the one in isTrashBoatScreen cannot both pass. A blue mean of 138..142, or
        // a blue-minus-red gap of exactly 62, matches neither screen.
        return topLeft[2] < 138.0 && topLeft[2] - topLeft[0] < 62.0
    }

    // Nút quay về màu xanh lá ở giữa màn.
    fun isSalvageReturnButtonVisible(bmp: Bitmap): Boolean {
        val pixels = readRegionPixels(bmp, 420, 1720, 660, 1940)
        val greenButton = pixels.count { p ->
            val r = Color.red(p); val g = Color.green(p); val b = Color.blue(p)
            g > 145 && g > r + 35 && g > b + 20
        }
        return greenButton >= 8_000
    }

    // Mini-game tàu rác: bố cục mini-game và góc trên-trái xanh rõ.
    fun isTrashBoatScreen(bmp: Bitmap): Boolean {
        if (bmp.width < 720 || bmp.height < 1280) return false
        if (isFactoryScreen(bmp) || isFarmScreen(bmp)) return false
        if (!isMiniGameBottomAndOcean(bmp)) return false
        val topLeft = meanRgb(bmp, 25, 50, 175, 92)
        return topLeft[2] > 142.0 && topLeft[2] - topLeft[0] > 62.0
    }

    // Đếm pixel tím (đỏ và xanh dương cao, xanh lá thấp) ở giữa màn.
    fun isTrashBoatSharkEndVisible(bmp: Bitmap): Boolean {
        val pixels = readRegionPixels(bmp, 420, 1720, 660, 1940)
        val purplePixels = pixels.count { p ->
            Color.red(p) > 145 && Color.blue(p) > 175 && Color.green(p) < 110
        }
        return purplePixels >= 6_000
    }

    // Popup phần thưởng: nền xanh tối và chữ sáng ở dải nút phía dưới.
    fun isRewardPopupScreen(bmp: Bitmap): Boolean {
        if (bmp.width < 720 || bmp.height < 1280) return false
        // Mũi tên quay lại còn hiện rõ thì không phải popup.
        if (countRedBackArrowPixels(bmp) > 1_500) return false
        val background = meanRgb(bmp, 80, 1450, 980, 1900)
        val isRewardPanel =
            background[0] in 25.0..75.0 &&
            background[1] in 45.0..95.0 &&
            background[2] in 75.0..130.0 &&
            background[2] > background[0] + 25.0
        if (!isRewardPanel) return false
        val okText = readRegionPixels(bmp, 280, 2135, 800, 2200)
        val brightText = okText.count { Color.red(it) > 215 && Color.green(it) > 215 && Color.blue(it) > 215 }
        return brightText >= 1_500
    }

    // Biểu tượng auto màu xanh dương ở góc dưới-phải; số pixel xanh phải nằm trong
    // khoảng 1500..7500.
    fun isAutoGearUnlocked(bmp: Bitmap): Boolean {
        val pixels = readRegionPixels(bmp, 895, 2075, 1020, 2195)
        val blueIsh = pixels.count { Color.blue(it) > Color.red(it) + 55 && Color.blue(it) > 145 }
        // The upper bound matters as well. The 125×120 reference box holds about 15,000 pixels at
        // 1080 wide.
        return blueIsh in 1_500..7_500
    }

    // Tìm nút tròn thân xanh đậm có biểu tượng vàng ở giữa; trả tâm có điểm cao nhất.
    fun findCircularActionButton(bmp: Bitmap): PointInt? {
        var best: PointInt? = null
        var bestScore = 0
        // The scan is 45 rows by 29 columns of centers. Each 19×19 window has 361 samples, needing
        // 137 body and 28 gold hits. The result is in reference coordinates and must go through
        // toScreenPoint before a tap. Ties keep the first center found.
        for (y in 550..1650 step 25) {
            for (x in 180..880 step 25) {
                var blueBody = 0; var goldMark = 0; var samples = 0
                for (yy in (y - 45)..(y + 45) step 5) {
                    for (xx in (x - 45)..(x + 45) step 5) {
                        // sx/sy clamp to the bitmap, so windows near an edge resample edge pixels.
                        val p = bmp.getPixel(sx(bmp, xx), sy(bmp, yy))
                        val r = Color.red(p); val g = Color.green(p); val b = Color.blue(p)
                        samples += 1
                        // Thân xanh đậm của nút.
                        if (r < 65 && g < 75 && b in 70..155 && b > r + 20) blueBody += 1
                        // Nét vàng của biểu tượng.
                        else if (r > 205 && g > 165 && b < 90) goldMark += 1
                    }
                }
                val bodyMin = (samples * 0.38).toInt()
                val goldMin = (samples * 0.08).toInt()
                if (blueBody >= bodyMin && goldMark >= goldMin) {
                    val score = blueBody * 2 + goldMark * 5
                    if (score > bestScore) { bestScore = score; best = PointInt(x, y) }
                }
            }
        }
        return best
    }

    // Tìm cụm vàng lớn nhất làm điểm neo.
    fun findYellowTrashDockAnchor(bmp: Bitmap): PointInt? {
        var best: PointInt? = null
        var bestScore = 0
        for (y in 480..1520 step 30) {
            for (x in 140..940 step 30) {
                var hits = 0
                for (yy in (y - 45)..(y + 45) step 5) {
                    for (xx in (x - 60)..(x + 60) step 5) {
                        val p = bmp.getPixel(sx(bmp, xx), sy(bmp, yy))
                        if (Color.red(p) > 220 && Color.green(p) > 170 && Color.blue(p) < 75) hits += 1
                    }
                }
                // A window has 19×25 = 475 samples, so 115 is about 24%. The result is in
                // reference coordinates.
                if (hits >= 115 && hits > bestScore) { bestScore = hits; best = PointInt(x, y) }
            }
        }
        return best
    }

    private fun isOceanOrWave(r: Int, g: Int, b: Int): Boolean =
        isOceanWater(r, g, b) || (b > r + 14 && r > 125 && g > 150 && b > 185)

    // Tìm các vật nổi: ô có đủ pixel không phải nước, và hai vòng bán kính 85/135
    // quanh nó gần như toàn nước biển. Các điểm chọn cách nhau hơn 155.
    fun findFloatingOceanTrashPoints(bmp: Bitmap, maxPoints: Int = 4): List<PointInt> {
        data class Cand(val x: Int, val y: Int, val score: Int)
        val candidates = mutableListOf<Cand>()
        for (y in 390..1800 step 35) {
            for (x in 190..850 step 35) {
                var trash = 0; var samples = 0
                for (yy in (y - 20)..(y + 20) step 4) {
                    for (xx in (x - 20)..(x + 20) step 4) {
                        samples += 1
                        val p = bmp.getPixel(sx(bmp, xx), sy(bmp, yy))
                        val r = Color.red(p); val g = Color.green(p); val b = Color.blue(p)
                        if (isOceanOrWave(r, g, b)) continue
                        val neutral = r > 175 && g > 175 && b > 175 && abs(r - b) < 35
                        val rust = r > b + 15 && r > 110
                        val paint = g > r + 25 && g > 110 && b > 105 && r < 105
                        if (neutral || rust || paint) trash += 1
                    }
                }
                // The window has 11×11 = 121 samples, and 14% of that is 16 non-water hits.
                if (trash < (samples * 0.14).toInt()) continue

                var near = 0; var far = 0
                for (i in 0 until 16) {
                    // 16 directions, 22.5° apart. Ring points outside the reference frame count as
                    // non-water, so at least 14 of the 16 must be in frame and on water.
                    val a = i * PI / 8.0
                    val c = cos(a); val s = sin(a)
                    val nx = (x + c * 85.0).roundToInt(); val ny = (y + s * 85.0).roundToInt()
                    if (nx in 0 until REF_W && ny in 0 until REF_H) {
                        val p = bmp.getPixel(sx(bmp, nx), sy(bmp, ny))
                        if (isOceanOrWave(Color.red(p), Color.green(p), Color.blue(p))) near += 1
                    }
                    val fx = (x + c * 135.0).roundToInt(); val fy = (y + s * 135.0).roundToInt()
                    if (fx in 0 until REF_W && fy in 0 until REF_H) {
                        val p = bmp.getPixel(sx(bmp, fx), sy(bmp, fy))
                        if (isOceanOrWave(Color.red(p), Color.green(p), Color.blue(p))) far += 1
                    }
                }
                // Each ocean ring point adds 10, so a clean water surround outweighs more debris
                // pixels.
                if (near >= 14 && far >= 14) candidates.add(Cand(x, y, trash + near * 10 + far * 10))
            }
        }
        val selected = mutableListOf<PointInt>()
        for (cand in candidates.sortedByDescending { it.score }) {
            // Bỏ ứng viên quá gần điểm đã chọn để không bấm một vật nhiều lần.
            if (selected.any { hypot((cand.x - it.x).toDouble(), (cand.y - it.y).toDouble()) <= 155.0 }) continue
            selected.add(PointInt(cand.x, cand.y))
            if (selected.size >= maxPoints) break
        }
        return selected
    }

    private fun isOceanWater(r: Int, g: Int, b: Int): Boolean =
        b > r + 26 && b > g + 16 && r in 32..122 && g in 68..165 && b in 110..215

    // Tìm ô có nhiều pixel màu vật phẩm nhất (vàng, xanh lá, xanh sáng, đỏ).
    fun findSalvageTargetPoint(bmp: Bitmap): PointInt? {
        var best: PointInt? = null
        var bestScore = 0
        for (y in 540..1720 step 55) {
            for (x in 140..960 step 55) {
                // Skips the center, so this area can never be returned.
                if (x in 440..640 && y in 980..1240) continue // bỏ qua vùng giữa màn
                var hits = 0
                for (yy in (y - 24)..(y + 24) step 6) {
                    for (xx in (x - 24)..(x + 24) step 6) {
                        val p = bmp.getPixel(sx(bmp, xx), sy(bmp, yy))
                        val r = Color.red(p); val g = Color.green(p); val b = Color.blue(p)
                        val rust = r > 195 && g > 150 && b < 95
                        val green = g > r + 24 && g > b + 12 && g > 105
                        val blue = b > 205 && g > 185 && r > 130
                        val purple = r > b + 35 && r > 135
                        if (rust || green || blue || purple) hits += 1
                    }
                }
                // The window has 9×9 = 81 samples. At least 12 must hit, and ties keep the earlier
                // cell.
                if (hits >= 12 && hits > bestScore) { bestScore = hits; best = PointInt(x, y) }
            }
        }
        return best
    }

    // Màn cảng giao dịch: header xanh và cột nền sáng bên trái.
    fun isTradePortScreen(bmp: Bitmap): Boolean {
        if (bmp.width < 720 || bmp.height < 1280) return false
        val header = meanRgb(bmp, 160, 385, 280, 435)
        val leftColumn = meanRgb(bmp, 80, 500, 140, 700)
        val hasBlueHeader = header[2] > header[0] + 35 && header[2] > 140.0 && header[0] in 75.0..150.0
        val hasLightColumn = leftColumn[0] > 180.0 && leftColumn[1] > 185.0 && leftColumn[2] > 215.0
        return hasBlueHeader && hasLightColumn
    }

    fun hasTradePortReadyBadge(bmp: Bitmap): Boolean {
        val pixels = readRegionPixels(bmp, 85, 1465, 125, 1505)
        // The 40×40 reference box holds 1,600 pixels at 1080 wide, so 200 is about 12.5%.
        val greenDollar = pixels.count { Color.green(it) > Color.red(it) + 35 && Color.green(it) > Color.blue(it) + 35 }
        return greenDollar >= 200
    }

    /**
     * center is in reference coordinates.
     */
    fun isBlueDeliverButton(bmp: Bitmap, center: PointInt): Boolean {
        val c = meanRgb(bmp, center.x - 85, center.y - 25, center.x + 85, center.y + 25)
        return c[2] > c[0] + 40 && c[2] > 140.0 && c[0] < 130.0
    }

    fun classifyFarmPlot(bmp: Bitmap, center: PointInt): FarmPlotState {
        val pixels = readRegionPixels(bmp, center.x - 45, center.y - 35, center.x + 45, center.y + 35)
        var growingPixels = 0
        var emptySoilPixels = 0
        var fruitPixels = 0
        for (p in pixels) {
            val r = Color.red(p); val g = Color.green(p); val b = Color.blue(p)
            // Cây đang lớn: xanh lá trội hơn hai kênh còn lại.
            if (g > r + 12 && g > b + 12) growingPixels += 1
            // Đất trống: tông nâu, không quá sáng.
            if (r > g && g > b && r - b > 15 && r < 190) emptySoilPixels += 1
            // Cây chín: pixel vàng.
            if (r > 205 && g > 170 && b < 95) fruitPixels += 1
        }
        // Order sets priority: ripe beats growing, which beats empty. One pixel can count toward
        // more than one class.
        return when {
            fruitPixels >= 280 -> FarmPlotState.RIPE
            growingPixels >= 200 -> FarmPlotState.GROWING
            emptySoilPixels >= 1_200 -> FarmPlotState.EMPTY_SOIL
            else -> FarmPlotState.UNKNOWN
        }
    }

    // Ô hạt giống dùng được khi có đủ pixel đỏ trội hơn xanh dương.
    fun getAvailableSeedSlots(bmp: Bitmap): List<Int> {
        val out = ArrayList<Int>(4)
        // Slots 0..12 are checked, and farmSeedCenterRef places slot 12 at column 0 of the third
        // row.
        for (slot in 0 until 13) {
            val center = farmSeedCenterRef(slot)
            val pixels = readRegionPixels(bmp, center.x - 35, center.y - 35, center.x + 35, center.y + 35)
            val redBorder = pixels.count { Color.red(it) > Color.blue(it) + 28 }
            if (redBorder >= 900) out.add(slot)
        }
        return out
    }

    /**
     * Column is slotIdx mod 6, and the row is clamped to the last row, so slotIdx 18 and above
     * reuse row 2. slotIdx must not be negative.
     */
    fun farmSeedCenterRef(slotIdx: Int): PointInt =
        PointInt(
            FARM_SEED_XS[slotIdx % FARM_SEED_XS.size],
            FARM_SEED_YS[(slotIdx / FARM_SEED_XS.size).coerceIn(0, FARM_SEED_YS.lastIndex)],
        )

    fun isProduceButtonSafeBlue(bmp: Bitmap): Boolean {
        val buttonColor = meanRgb(bmp, 630, 2170, 880, 2245)
        return buttonColor[2] > buttonColor[0] + 45 && buttonColor[2] > 130.0 && buttonColor[0] < 135.0
    }

    // ---------- tiêu đề nhà máy ----------

    fun getTitlePixels(bmp: Bitmap): IntArray = readRegionPixels(bmp, 180, 1185, 860, 1255)

    fun getDetailPixels(bmp: Bitmap): IntArray = readRegionPixels(bmp, 80, 1845, 520, 2060)

    fun meanPixelDiff(a: IntArray, b: IntArray): Double {
        // Only the common prefix of the two arrays is compared, so both should come from bitmaps
        // of the same size. Two empty arrays give 0.0, which titlesAreSame treats as the same
        // title.
        val n = min(a.size, b.size)
        if (n == 0) return 0.0
        var sum = 0L
        for (i in 0 until n) {
            val pa = a[i]; val pb = b[i]
            sum += abs(Color.red(pa) - Color.red(pb)) + abs(Color.green(pa) - Color.green(pb)) + abs(Color.blue(pa) - Color.blue(pb))
        }
        // The result is the mean per-channel difference, from 0 to 255.
        return sum.toDouble() / (n * 3)
    }

    fun titlesAreSame(t1: IntArray, t2: IntArray): Boolean =
        meanPixelDiff(t1, t2) < SAME_TITLE_DIFF_THRESHOLD

    // Thu nhỏ vùng tiêu đề về lưới 80×14 độ sáng bằng cách lấy trung bình từng ô.
    private fun extractTitleSignature(bmp: Bitmap): IntArray {
        val left = sx(bmp, 180)
        val top = sy(bmp, 1185)
        val right = sx(bmp, 840).coerceAtLeast(left + 1)
        val bottom = sy(bmp, 1255).coerceAtLeast(top + 1)
        val width = (right - left).coerceAtMost(bmp.width - left)
        val height = (bottom - top).coerceAtMost(bmp.height - top)
        val pixels = IntArray(width * height)
        bmp.getPixels(pixels, 0, width, left, top, width, height)
        val out = IntArray(80 * 14)
        // Cell bounds use integer division, and each cell keeps at least one row and column. For
        // example, a region 70 pixels tall gives 5 rows per cell, and 660 wide gives 8 or 9
        // columns per cell.
        for (oy in 0 until 14) {
            val y0 = oy * height / 14
            val y1 = max(y0 + 1, (oy + 1) * height / 14)
            for (ox in 0 until 80) {
                val x0 = ox * width / 80
                val x1 = max(x0 + 1, (ox + 1) * width / 80)
                var sum = 0L
                var count = 0
                for (yy in y0 until y1.coerceAtMost(height)) {
                    val row = yy * width
                    for (xx in x0 until x1.coerceAtMost(width)) {
                        val p = pixels[row + xx]
                        // Độ sáng tính bằng số nguyên.
                        sum += (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000
                        count += 1
                    }
                }
                out[oy * 80 + ox] = (sum / max(1, count)).toInt()
            }
        }
        return out
    }

    // ---------- nhận diện nhà máy ----------

    // So chữ ký tiêu đề với mẫu builtin và mẫu đã đăng ký bằng MAD. Khớp (< 12) thì
    // trả tên; không khớp thì đăng ký nhà máy mới nếu allowDiscover, ngược lại trả
    // tên gần nhất hoặc tên mặc định.
    fun identifyOrDiscoverFactory(bmp: Bitmap, allowDiscover: Boolean = true): String {
        // The signature holds 80*14 = 1120 values. Stored references of any other length are
        // skipped rather than compared.
        val sig = extractTitleSignature(bmp)
        var bestName: String? = null
        var bestMad = Double.MAX_VALUE
        // Dynamic signatures are added after the builtin ones, so a stored name equal to a builtin
        // name replaces the builtin reference.
        val allSigs = LinkedHashMap<String, IntArray>().apply {
            putAll(builtinSignatures)
            putAll(DynamicFactoryStore.loadSignatures(appContext))
        }
        for ((name, ref) in allSigs) {
            if (ref.size != sig.size) continue
            var sad = 0L
            for (k in sig.indices) sad += abs(sig[k] - ref[k])
            val mad = sad.toDouble() / sig.size
            if (mad < bestMad) {
                bestMad = mad; bestName = name
            }
        }
        // MAD is the mean absolute brightness difference per cell, on a 0..255 scale. Below 12
        // counts as a match.
        if (bestName != null && bestMad < 12.0) return bestName
        // With discovery off, the nearest name comes back even when it is far from a match. The
        // default name comes back only when no reference has a matching length.
        return if (allowDiscover) {
            DynamicFactoryStore.registerNewFactory(appContext, sig)
        } else {
            bestName
            ?: "Nhà Máy Mới"
        }
    }

    // Trạng thái queue: 6 slot ở hàng QUEUE_Y; slot có std cao là đang có vật phẩm.
    fun getQueueStatus(bmp: Bitmap): QueueStatus {
        val slotOccupied = BooleanArray(QUEUE_XS.size)
        var filled = 0
        for (col in QUEUE_XS.indices) {
            val xc = QUEUE_XS[col]
            // The box is 80×80 in reference units, and a deviation of EMPTY_QUEUE_STD_THRESHOLD or
            // more counts as filled.
            val std = avgChannelStd(bmp, xc - 40, QUEUE_Y - 40, xc + 40, QUEUE_Y + 40)
            if (std >= EMPTY_QUEUE_STD_THRESHOLD) {
                slotOccupied[col] = true; filled += 1
            }
        }
        // The arguments are filled count, empty count and per-column flags.
        return QueueStatus(filled, QUEUE_XS.size - filled, slotOccupied)
    }

    // ---------- công thức ----------

    // Công thức đã mở khoá: góc trên-trái của ô có xanh lá trội.
    fun getUnlockedRecipes(bmp: Bitmap): List<Int> {
        val slotCount = 10    // 5 cột × 2 hàng
        val unlocked = ArrayList<Int>(4)
        for (idx in 0 until slotCount) {
            val center = recipeSlotCenterRef(idx)
            val sample = meanRgb(bmp, center.x - 52, center.y - 52, center.x - 26, center.y - 26)
            val greenDominance = sample[1] - maxOf(sample[0], sample[2])
            if (greenDominance > UNLOCKED_GREEN_MARGIN) unlocked.add(idx)
        }
        return unlocked
    }

    // Công thức đang chọn = ô đã mở khoá có góc trên-trái sáng nhất (G + B).
    fun getSelectedRecipeSlot(bmp: Bitmap, unlocked: List<Int>): Int {
        // An empty list gives slot 0 whether or not it is unlocked.
        if (unlocked.isEmpty()) return 0
        if (unlocked.size == 1) return unlocked[0]
        var bestSlot = unlocked[0]
        var bestBright = -1.0
        for (idx in unlocked) {
            val ctr = recipeSlotCenterRef(idx)
            // This samples further out from the center than the unlock check, at -76..-56 against
            // -52..-26. Ties keep the earlier slot.
            val sample = meanRgb(bmp, ctr.x - 76, ctr.y - 76, ctr.x - 56, ctr.y - 56)
            val brightness = sample[1] + sample[2]
            if (brightness > bestBright) {
                bestBright = brightness
                bestSlot = idx
            }
        }
        return bestSlot
    }

    /**
     * idx must be in 0..9. A larger idx indexes past RECIPE_YS and throws.
     */
    fun recipeSlotCenterRef(idx: Int): PointInt =
        PointInt(RECIPE_XS[idx % RECIPE_XS.size], RECIPE_YS[idx / RECIPE_XS.size])

    // ---------- thiếu nguyên liệu / item thu ----------

    // Số pixel đỏ ở vùng nguyên liệu (báo thiếu).
    fun countRedMissingPixels(bmp: Bitmap): Int {
        val block = readRegionPixels(bmp, 490, 1965, 1055, 2060)
        return block.count { Color.red(it) > 165 && Color.green(it) < 90 && Color.blue(it) < 90 }
    }

    fun hasRedMissingMaterial(bmp: Bitmap): Boolean =
        countRedMissingPixels(bmp) >= RED_MISSING_PIXEL_THRESHOLD

    // Số pixel vàng ở khay thu.
    fun countCollectYellowPixels(bmp: Bitmap): Int {
        val block = readRegionPixels(bmp, 720, 1045, 980, 1125)
        return block.count { Color.red(it) > 210 && Color.green(it) > 180 && Color.blue(it) < 90 }
    }

    fun hasCollectibleItems(bmp: Bitmap): Boolean =
        countCollectYellowPixels(bmp) >= COLLECT_YELLOW_PIXEL_THRESHOLD

    // Đọc chuỗi "có/cần" của vật phẩm đang chọn: tách ký tự theo cột có mực,
    // lấy mẫu mỗi ký tự về lưới 18×12 rồi so với digit template gần nhất.
    fun readSelectedStock(bmp: Bitmap): Pair<Int?, Int?> {
        if (digitTemplates.isEmpty()) return Pair(null, null) // không có template
        val left = sx(bmp, 343); val top = sy(bmp, 1982)
        val right = sx(bmp, 475); val bottom = sy(bmp, 2028)
        val w = (right - left).coerceAtLeast(1); val h = (bottom - top).coerceAtLeast(1)
        val buf = IntArray(w * h)
        bmp.getPixels(buf, 0, w, left, top, w, h)
        val gray = IntArray(w * h)
        for (i in buf.indices) {
            val p = buf[i]
            gray[i] = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000
        }
        val runs = ArrayList<Pair<Int, Int>>() // [xStart, xEnd) của mỗi ký tự có mực tối
        var inside = false; var start = 0
        for (x in 0 until w) {
            var hasInk = false
            // A column counts as ink when any pixel in it is darker than 175.
            for (y in 0 until h) if (gray[y * w + x] < 175) { hasInk = true; break }
            if (hasInk && !inside) { start = x; inside = true }
            else if (!hasInk && inside) { if (x - start >= 2) runs.add(Pair(start, x)); inside = false }
        }
        // Closes a run still open at the right edge.
        if (inside && w - start >= 2) runs.add(Pair(start, w))
        if (runs.isEmpty()) return Pair(null, null)
        val sb = StringBuilder()
        for ((x0, x1) in runs) {
            // Khung dọc của phần mực tối trong run.
            var ty0 = h; var ty1 = -1
            for (y in 0 until h) for (x in x0 until x1) if (gray[y * w + x] < 175) {
                if (y < ty0) ty0 = y; if (y > ty1) ty1 = y
            }
            if (ty1 < ty0) continue
            // The run spans its full column width but only the vertical extent of its ink, so
            // digits of different heights are scaled to the same 18×12 grid.
            val cw = x1 - x0; val ch = ty1 - ty0 + 1
            val shaped = FloatArray(18 * 12)
            var maxV = 0f
            for (gy in 0 until 18) for (gx in 0 until 12) {
                val fy = ((gy + 0.5f) * ch / 18f - 0.5f).coerceIn(0f, (ch - 1).toFloat())
                val fx = ((gx + 0.5f) * cw / 12f - 0.5f).coerceIn(0f, (cw - 1).toFloat())
                val y0 = fy.toInt(); val y1c = (y0 + 1).coerceAtMost(ch - 1)
                val x0c = fx.toInt(); val x1c = (x0c + 1).coerceAtMost(cw - 1)
                val dy = fy - y0; val dx = fx - x0c
                // Nội suy song tuyến độ sáng rồi đảo so với mức nền 232.
                val a = gray[(ty0 + y0) * w + x0c + x0] * (1 - dx) + gray[(ty0 + y0) * w + x1c + x0] * dx
                val b = gray[(ty0 + y1c) * w + x0c + x0] * (1 - dx) + gray[(ty0 + y1c) * w + x1c + x0] * dx
                // Inverting against 232 makes dark ink large and near-white background 0. Values
                // are then divided by the run's maximum, so the brightest cell becomes 1.
                val v = (232f - (a * (1 - dy) + b * dy)).coerceIn(0f, 255f)
                shaped[gy * 12 + gx] = v
                if (v > maxV) maxV = v
            }
            if (maxV > 0f) for (i in shaped.indices) shaped[i] /= maxV
            var bestCh = '?'; var bestD = Float.MAX_VALUE
            for ((cch, tmpl) in digitTemplates) {
                // 216 = 18 * 12. Templates of any other length are skipped. If none fit, the run
                // reads as '?'.
                if (tmpl.size != 216) continue
                var d = 0f
                for (i in 0 until 216) { val dd = shaped[i] - tmpl[i]; d += dd * dd }
                if (d < bestD) { bestD = d; bestCh = cch }
            }
            sb.append(bestCh)
        }
        val s = sb.toString()
        val slash = s.indexOf('/')
        // A slash is needed with at least one character on each side. "12/30" gives (12, 30).
        // "/30" gives (null, null). "1?/30" gives (null, 30).
        if (slash <= 0 || slash >= s.length - 1) return Pair(null, null)
        return Pair(s.substring(0, slash).toIntOrNull(), s.substring(slash + 1).toIntOrNull())
    }
}
