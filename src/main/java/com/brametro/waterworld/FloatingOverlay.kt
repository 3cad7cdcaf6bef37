/*
 * Draws a draggable control for the bot over other apps in one overlay window that switches
 * between a small round bubble and a wider control panel. show() builds every view on the main
 * thread, adds the window, and then subscribes to telemetry, log and settings updates. hide()
 * unsubscribes and removes the window. Both states share one WindowManager.LayoutParams object:
 * the touch handlers, the edge-snap animator and expandToPanel/collapseToBubble all change it in
 * place and then push it through safeUpdateLayout. Buttons either call the constructor callbacks
 * or rewrite saved settings through BotConfig. After show(), mode pills and quick buttons are
 * restyled only by the listeners.
 */
package com.brametro.waterworld

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import kotlin.math.abs

// ═══════════════════════════════════════════════════════════════════════════════════
//  MAGNET / NẮM CẠNH THUẦN MƯỢT
//
//  Khi được đặt xuống bên trái/phải mép màn hình thì tự động hút sát vào mép (4dp
//  padding) với hiệu ứng mềm mại. Tạo cảm giác như một icon dính vào mép cạnh màn
//  hình thực sự, không lơ lửng giữa không trung.
// ═══════════════════════════════════════════════════════════════════════════════════
class FloatingOverlay(
    private val context: Context,
    private val onStartLoop: () -> Unit,
    private val onRunOnce: () -> Unit,
    private val onStop: () -> Unit,
    private val onCloseService: () -> Unit
) {

    /**
     * Window manager used to add, move and remove the overlay root. Every call to it goes through
     * the main-thread handler below.
     */
    private val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    /**
     * Handler bound to the main looper. Every public entry point and every listener posts its work
     * here, so views are touched on the main thread no matter which thread calls in.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Cửa sổ hiện tại của Overlay
    private var rootFrame: FrameLayout? = null
    /**
     * The same LayoutParams instance that was passed to addView. Touch listeners, the snap
     * animator and expand/collapse all write x/y into it directly, so there is never a second copy
     * to keep in sync.
     */
    private var windowLp: WindowManager.LayoutParams? = null

    // Các View bong bóng ngoài màn hình
    private lateinit var bubbleWrapper: FrameLayout
    /**
     * These lateinit views are assigned only inside show(). Every render method therefore checks
     * rootFrame first, because reading one before show() has run would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var bubbleCircle: LinearLayout
    private lateinit var txtBubbleIcon: TextView
    private lateinit var txtBubbleSub: TextView
    private lateinit var txtBubbleBadge: TextView

    // Các View trong bảng điều khiển (Panel chi tiết)
    private lateinit var panelContainer: LinearLayout
    /**
     * Mode pills. renderModePills restyles them, and their clicks flip module flags in saved
     * settings.
     */
    private lateinit var pillMerge: TextView
    private lateinit var pillProduce: TextView
    private lateinit var pillSalvage: TextView
    private lateinit var pillTrash: TextView
    private lateinit var txtStatus: TextView
    private lateinit var detailsPanel: LinearLayout
    private lateinit var txtKpi: TextView
    private lateinit var txtMergeLine: TextView
    private lateinit var txtFarmLine: TextView
    private lateinit var txtSalvageLine: TextView
    private lateinit var txtTrashLine: TextView
    private lateinit var txtMiniLog: TextView
    private lateinit var factoryDotsRow: LinearLayout
    private lateinit var btnLoop: TextView
    private lateinit var btnOnce: TextView
    private lateinit var btnStop: TextView
    private lateinit var btnDetails: TextView

    /**
     * Shortcut buttons in the details area. renderQuickButtons keeps their labels in step with the
     * latest BotSettings.
     */
    private lateinit var btnQuickInterval: TextView
    private lateinit var btnQuickTarget: TextView
    private lateinit var btnQuickMergeSpeed: TextView
    private lateinit var btnQuickFarm: TextView
    private lateinit var btnQuickTrashMode: TextView

    /**
     * True while the panel is shown instead of the bubble. It guards expandToPanel and
     * collapseToBubble against running twice in a row.
     */
    private var isPanelOpen = false
    /**
     * Tracks whether the details area is expanded, and sets the arrow on btnDetails.
     */
    private var isDetailsOpen = false
    /**
     * Set by setRunningState even while the overlay is hidden, so the next show() creates the
     * run/stop buttons with matching visibility.
     */
    private var isRunningNow = false
    /**
     * Where the bubble rests while the panel is open. collapseToBubble restores these coordinates,
     * clamped to the current screen.
     */
    private var savedBubbleX: Int = 0
    private var savedBubbleY: Int = 0
    /**
     * The latest text given to updateStatus. renderBubbleState reads it to detect the error state.
     */
    private var lastStatusText = "Sẵn sàng"

    /**
     * The edge-snap animation in progress, kept so a new touch, a new snap, an expand or hide()
     * can cancel it before it writes lp.x again.
     */
    private var snapAnimator: ValueAnimator? = null
    /**
     * Cached settings and telemetry, so that whichever listener fires can render with the other
     * source's most recent value.
     */
    private var lastSettings: BotSettings = BotConfig.load(context)
    private var lastTelemetry: TelemetryState = BotTelemetry.snapshot()

    // ── Đăng ký lắng nghe dữ liệu ─────────────────────────────────────────────
    private val telemetryListener: (TelemetryState) -> Unit = { st ->
        mainHandler.post {
            // The snapshot is cached before rendering because renderBubbleState reads
            // lastTelemetry rather than its argument.
            lastTelemetry = st
            renderTelemetry(st)
            renderModePills(lastSettings, st.activeTaskTag)
            renderBubbleState()
        }
    }
    /**
     * Shows at most the last four log lines in the mini log. An empty list joins to an empty
     * string and falls back to the placeholder text.
     */
    private val logListener: (List<String>) -> Unit = { lines ->
        mainHandler.post {
            // The listener may still be called after hide() or before show(). Checking rootFrame
            // keeps it away from lateinit views that are detached or not yet assigned.
            if (rootFrame != null) {
                val last4 = lines.takeLast(4).joinToString("\n")
                txtMiniLog.text = if (last4.isEmpty()) "Chưa có nhật ký." else last4
            }
        }
    }
    /**
     * Redraws the mode pills with the active task tag from the cached telemetry, so a settings
     * change does not clear the running-task highlight.
     */
    private val settingsListener: (BotSettings) -> Unit = { cfg ->
        mainHandler.post {
            lastSettings = cfg
            renderModePills(cfg, lastTelemetry.activeTaskTag)
            renderQuickButtons(cfg)
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────────────
    private fun dp(v: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), context.resources.displayMetrics
    ).toInt()

    /**
     * Shorthand so that 56.dp reads the same as dp(56).
     */
    private val Int.dp: Int get() = dp(this)

    /**
     * Screen size comes from the current display metrics on every call, so drag and snap bounds
     * follow the screen's current width and height.
     */
    private fun screenWidthPx(): Int = context.resources.displayMetrics.widthPixels
    private fun screenHeightPx(): Int = context.resources.displayMetrics.heightPixels

    /**
     * Rounded-rectangle background. A stroke is drawn only when strokeColor is given; otherwise
     * strokeWidthDp is ignored.
     */
    private fun pillBg(
        bgColor: Int,
        strokeColor: Int? = null,
        strokeWidthDp: Int = 1,
        radiusDp: Int = 9
    ): GradientDrawable = GradientDrawable().apply {
        setColor(bgColor)
        cornerRadius = dp(radiusDp).toFloat()
        if (strokeColor != null) setStroke(dp(strokeWidthDp), strokeColor)
    }

    // ── Tạo Snippet hình tròn ───────────────────────────────────────────────
    private fun circleBg(bgColor: Int, strokeColor: Int, strokeWidthDp: Int = 2): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(bgColor)
            setStroke(dp(strokeWidthDp), strokeColor)
        }

    // ── Tạo TextView nút nhấn ─────────────────────────────────────────────────
    private fun makePill(
        label: String,
        bgColor: Int,
        textColor: Int = Color.WHITE,
        marginEndDp: Int = 5,
        textSizeSp: Float = 11.5f
    ): TextView {
        // Text button that sizes itself to its label, with a trailing margin that separates it
        // from the next item in the row.
        return TextView(context).apply {
            text = label
            setTextColor(textColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp)
            typeface = Typeface.DEFAULT_BOLD
            setPadding(dp(9), dp(5), dp(9), dp(5))
            gravity = Gravity.CENTER
            background = pillBg(bgColor)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = dp(marginEndDp) }
        }
    }

    /**
     * Pill with width 0 and weight 1, so pills in the same row share the row width equally;
     * maxLines 1 keeps them to a single line. No background is set here, because renderModePills
     * or renderQuickButtons supplies it.
     */
    private fun makeModePill(label: String, marginEndDp: Int = 5): TextView {
        return TextView(context).apply {
            text = label
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            typeface = Typeface.DEFAULT_BOLD
            setPadding(dp(7), dp(5), dp(7), dp(5))
            gravity = Gravity.CENTER
            maxLines = 1
            // In a row of two pills with weight 1 each, each pill gets half of the width left
            // after margins.
            layoutParams = LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
            ).apply { marginEnd = dp(marginEndDp) }
        }
    }

    // ── Show/Hide ───────────────────────────────────────────────────────────
    fun show() {
        // The whole build runs on the main thread. A second show() while the window exists returns
        // at once, so views and listeners are never created twice.
        mainHandler.post {
            if (rootFrame != null) return@post

            val root = FrameLayout(context)

            val bubbleSize = dp(56)
            // The wrapper is 8dp larger than the 56dp circle, which leaves room around the
            // elevated circle. The wrapper size is also the size used for drag bounds and
            // snapping.
            val wrapperSize = dp(64) // Vùng đệm an toàn chống cắt bóng/viền

            // 1. Khởi tạo vùng đệm Wrapper
            bubbleWrapper = FrameLayout(context).apply {
                layoutParams = FrameLayout.LayoutParams(wrapperSize, wrapperSize)
            }

            // 2. Khởi tạo Bong Bóng tròn CHÍNH
            bubbleCircle = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                elevation = dp(6).toFloat()
                background = circleBg(
                    Color.argb(242, 15, 23, 42),   // Nền tối sang
                    Color.rgb(56, 189, 248),      // Viền cyan tươi
                    strokeWidthDp = 2
                )
                // Centring the circle inside the wrapper leaves 4dp on every side at the default
                // sizes.
                layoutParams = FrameLayout.LayoutParams(bubbleSize, bubbleSize).apply {
                    gravity = Gravity.CENTER
                }
            }

            txtBubbleIcon = TextView(context).apply {
                text = "🌊"
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                gravity = Gravity.CENTER
                includeFontPadding = false
            }

            txtBubbleSub = TextView(context).apply {
                text = "AUTO"
                setTextColor(Color.rgb(125, 211, 252))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 8f)
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                includeFontPadding = false
            }

            bubbleCircle.addView(txtBubbleIcon)
            bubbleCircle.addView(txtBubbleSub)

            // 3. Khởi tạo Huy hiệu Badge nổi (gắn vào Wrapper)
            txtBubbleBadge = TextView(context).apply {
                text = ""
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 9f)
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                minWidth = dp(18)
                setPadding(dp(4), dp(1), dp(4), dp(1))
                background = pillBg(Color.rgb(22, 163, 74), Color.rgb(15, 23, 42), 1, 10)
                // The badge stays hidden until renderBubbleState finds a positive event total.
                visibility = View.GONE
                elevation = dp(8).toFloat()
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    // Pins the badge to the wrapper's top-end corner, where it overlaps the
                    // circle's edge.
                    gravity = Gravity.TOP or Gravity.END
                }
            }

            bubbleWrapper.addView(bubbleCircle)
            bubbleWrapper.addView(txtBubbleBadge)

            // 4. Khởi tạo Panel Điều Khiển (Card sắc flat)
            panelContainer = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(9), dp(7), dp(9), dp(7))
                // The panel starts hidden. The window opens in bubble form, and expandToPanel
                // swaps the two visibilities.
                visibility = View.GONE
                background = GradientDrawable().apply {
                    setColor(Color.argb(244, 13, 21, 38))
                    cornerRadius = dp(16).toFloat()
                    setStroke(dp(1), Color.rgb(56, 189, 248))
                }
            }

            // ── HÀNG 1: Bảng điều khiển thao tác ngắn gọn ─────────────────────
            val topRow = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }

            // Drag handle for the panel. dragListener is attached to it further down.
            val dragArea = TextView(context).apply {
                text = "⋮⋮"
                setTextColor(Color.rgb(148, 163, 184))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                setPadding(dp(2), dp(2), dp(7), dp(2))
            }

            // Visibility is set from isRunningNow at creation time, so a running bot shows only
            // the stop button. setRunningState changes these three buttons later.
            btnLoop = makePill("▶ Chạy", Color.rgb(22, 163, 74), textSizeSp = 12f).apply {
                visibility = if (isRunningNow) View.GONE else View.VISIBLE
                setOnClickListener {
                    onStartLoop()
                    // Collapses the panel 350 ms after the callback. The isPanelOpen check skips
                    // the collapse if the user has already closed the panel by then.
                    mainHandler.postDelayed({ if (isPanelOpen) collapseToBubble() }, 350)
                }
            }

            btnOnce = makePill("1×", Color.rgb(37, 99, 235), textSizeSp = 12f).apply {
                visibility = if (isRunningNow) View.GONE else View.VISIBLE
                setOnClickListener {
                    onRunOnce()
                    mainHandler.postDelayed({ if (isPanelOpen) collapseToBubble() }, 350)
                }
            }

            btnStop = makePill("⏹ Dừng", Color.rgb(220, 38, 38), textSizeSp = 12f).apply {
                visibility = if (isRunningNow) View.VISIBLE else View.GONE
                setOnClickListener { onStop() }
            }

            // A zero-width spacer with weight 1 takes up the leftover width, pushing the badge and
            // the right-hand buttons to the end of the row.
            val spacerRight = View(context).apply {
                layoutParams = LinearLayout.LayoutParams(0, dp(1), 1f)
            }

            val cyclesBadge = TextView(context).apply {
                text = "🔒0KC"
                setTextColor(Color.rgb(134, 239, 172))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.5f)
                typeface = Typeface.DEFAULT_BOLD
                setPadding(dp(5), dp(3), dp(5), dp(3))
                background = pillBg(Color.rgb(20, 83, 45), Color.rgb(34, 197, 94), 1, 6)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = dp(4) }
            }

            btnDetails = makePill("▾", Color.rgb(51, 65, 85), marginEndDp = 4).apply {
                setOnClickListener { toggleDetails() }
            }

            val closeBtn = makePill("−", Color.rgb(30, 64, 175), marginEndDp = 4).apply {
                setOnClickListener { collapseToBubble() }
            }

            val killBtn = makePill("✕", Color.rgb(71, 85, 105), marginEndDp = 0).apply {
                setOnClickListener { onCloseService() }
            }

            topRow.addView(dragArea)
            topRow.addView(btnLoop)
            topRow.addView(btnOnce)
            topRow.addView(btnStop)
            topRow.addView(spacerRight)
            topRow.addView(cyclesBadge)
            topRow.addView(btnDetails)
            topRow.addView(closeBtn)
            topRow.addView(killBtn)

            // ── HÀNG 2: Hàng các bộ công tác chức năng ─────────────────────────
            val modesRow = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // Rows below the top row use a fixed 286dp width. With 9dp padding on each side
                // this adds up to the 304dp panel width used for centring and drag bounds.
                layoutParams = LinearLayout.LayoutParams(
                    dp(286),
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(6) }
            }
            pillMerge = makeModePill("🧩 Hợp nhất", 5).apply {
                setOnClickListener { toggleMergeMode() }
            }
            pillProduce = makeModePill("🏭 Sản xuất", 0).apply {
                setOnClickListener { toggleProduceMode() }
            }
            modesRow.addView(pillMerge)
            modesRow.addView(pillProduce)

            // ── HÀNG 3: Bộ công tác 2 của chế độ ────────────────────────────────
            val modesRow2 = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    dp(286),
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(5) }
            }
            pillSalvage = makeModePill("🤿 Trục vớt", 5).apply {
                setOnClickListener { toggleSalvageMode() }
            }
            pillTrash = makeModePill("🧹 Nhặt rác", 0).apply {
                setOnClickListener { toggleTrashMode() }
            }
            modesRow2.addView(pillSalvage)
            modesRow2.addView(pillTrash)

            // Besides showing status, this view is a second drag handle for the panel, because
            // dragListener is attached to it.
            txtStatus = TextView(context).apply {
                text = "Sẵn sàng • Chạm chọn chức năng rồi bấm ▶ Chạy"
                setTextColor(Color.rgb(241, 245, 249))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                setPadding(dp(7), dp(4), dp(7), dp(4))
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                background = pillBg(Color.rgb(7, 13, 28), Color.rgb(30, 58, 138), 1, 8)
                layoutParams = LinearLayout.LayoutParams(
                    dp(286),
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(6) }
            }

            // ── KHU VỰC CHI TIẾT NHÀ MÁY & NHẬT KÝ ────────────────────────────
            detailsPanel = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                // The details area starts collapsed. toggleDetails switches it.
                visibility = View.GONE
                setPadding(0, dp(6), 0, dp(1))
                layoutParams = LinearLayout.LayoutParams(
                    dp(286),
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }

            txtKpi = TextView(context).apply {
                text = "Vòng #0 • 🧩+0 • 🏭+0 • 🌾+0 • 🤿0 • 🧹0"
                setTextColor(Color.rgb(56, 189, 248))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                typeface = Typeface.DEFAULT_BOLD
                setPadding(dp(2), 0, dp(2), dp(3))
            }
            detailsPanel.addView(txtKpi)

            txtMergeLine = TextView(context).apply {
                text = "🧩 Hợp Nhất: Chưa chạy"
                setTextColor(Color.rgb(196, 181, 253))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f)
                setPadding(dp(2), 0, dp(2), dp(2))
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }
            detailsPanel.addView(txtMergeLine)

            txtFarmLine = TextView(context).apply {
                text = "🌾 Nông Trại: Chưa quét"
                setTextColor(Color.rgb(134, 239, 172))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f)
                setPadding(dp(2), 0, dp(2), dp(2))
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }
            detailsPanel.addView(txtFarmLine)

            txtSalvageLine = TextView(context).apply {
                text = "🤿 Trục Vớt: Chưa chạy"
                setTextColor(Color.rgb(103, 232, 249))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f)
                setPadding(dp(2), 0, dp(2), dp(2))
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }
            detailsPanel.addView(txtSalvageLine)

            txtTrashLine = TextView(context).apply {
                text = "🧹 Nhặt Rác: Chưa chạy"
                setTextColor(Color.rgb(252, 211, 77))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f)
                setPadding(dp(2), 0, dp(2), dp(4))
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }
            detailsPanel.addView(txtTrashLine)

            // Filled with one dot per known factory on every telemetry update.
            factoryDotsRow = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(dp(2), 0, dp(2), dp(5))
            }
            detailsPanel.addView(factoryDotsRow)

            txtMiniLog = TextView(context).apply {
                text = "Chưa có nhật ký."
                setTextColor(Color.rgb(203, 213, 225))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.5f)
                typeface = Typeface.MONOSPACE
                setPadding(dp(6), dp(4), dp(6), dp(4))
                background = pillBg(Color.rgb(2, 6, 23), null, 1, 8)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = dp(6) }
            }
            detailsPanel.addView(txtMiniLog)

            // ── Lối tắt tốc độ hợp nhất, nông trại và kiểu nhặt rác ──────────────
            val quickActionRow = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = dp(5)
                }
            }

            // Labels are placeholders until renderQuickButtons runs at the end of show().
            btnQuickMergeSpeed = makeModePill("⚡ Turbo", 4).apply {
                setOnClickListener { cycleMergeSpeed() }
            }

            btnQuickFarm = makeModePill("🌾 Trại: ON", 4).apply {
                setOnClickListener { toggleQuickFarm() }
            }

            btnQuickTrashMode = makeModePill("🧹 Cả 2", 0).apply {
                setOnClickListener { cycleTrashMode() }
            }

            quickActionRow.addView(btnQuickMergeSpeed)
            quickActionRow.addView(btnQuickFarm)
            quickActionRow.addView(btnQuickTrashMode)
            detailsPanel.addView(quickActionRow)

            // Lối tắt giờ nghỉ & ngưỡng dự trữ kho
            val quickTuneRow = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            btnQuickInterval = makePill("⏱ 20s", Color.rgb(30, 58, 138), marginEndDp = 5).apply {
                setOnClickListener { cycleQuickInterval() }
            }
            btnQuickTarget = makePill("Kho 50", Color.rgb(15, 118, 110), marginEndDp = 5).apply {
                setOnClickListener { toggleQuickTarget() }
            }
            val spacerMid = View(context).apply { layoutParams = LinearLayout.LayoutParams(0, dp(1), 1f) }
            // Collapses the panel first, so the overlay is back to bubble form before the app's
            // activity opens.
            val openAppBtn = makePill("⚙ Mở App", Color.rgb(71, 85, 105), marginEndDp = 0).apply {
                setOnClickListener {
                    collapseToBubble()
                    val intent = Intent(context, MainActivity::class.java)
                    // NEW_TASK is required to start an activity from a non-Activity context.
                    // SINGLE_TOP reuses MainActivity if it is already at the top.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    context.startActivity(intent)
                }
            }
            quickTuneRow.addView(btnQuickInterval)
            quickTuneRow.addView(btnQuickTarget)
            quickTuneRow.addView(spacerMid)
            quickTuneRow.addView(openAppBtn)
            detailsPanel.addView(quickTuneRow)

            // Panel order from top to bottom: controls, two mode rows, status, then the details
            // area.
            panelContainer.addView(topRow)
            panelContainer.addView(modesRow)
            panelContainer.addView(modesRow2)
            panelContainer.addView(txtStatus)
            panelContainer.addView(detailsPanel)

            // Gắn Wrapper Bong Bóng và Bảng điều khiển vào FrameLayout chính
            root.addView(bubbleWrapper)
            root.addView(panelContainer)

            // The first bubble position is 4dp from the left edge, matching the snap padding, and
            // 56dp from the top.
            savedBubbleX = dp(4)
            savedBubbleY = 56.dp

            // ── Khởi tạo thông số cấu hình cửa sổ ────────────────────────────────
            val lp = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                // FLAG_NOT_FOCUSABLE: nhường thao tác phím cho game bên dưới
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
            )
            // With TOP|START gravity, lp.x and lp.y are offsets from the screen's top-left corner,
            // which is what all the clamping below assumes.
            lp.gravity = Gravity.TOP or Gravity.START
            lp.x = savedBubbleX
            lp.y = savedBubbleY
            // Stored so that expandToPanel and collapseToBubble can reach the same object later.
            windowLp = lp

            // ── Tương tác kéo thả và Click Bong bóng ─────────────────────────────
            var bInitX = 0
            // Per-gesture state shared by the bubble's touch listener: the window position and raw
            // touch point at ACTION_DOWN, and whether the gesture has become a drag.
            var bInitY = 0
            var bTouchX = 0f
            var bTouchY = 0f
            var bMoved = false
            // Movement within 8dp of the down point still counts as a tap.
            val tapSlopPx = 8.dp

            bubbleWrapper.setOnTouchListener { _, e ->
                when (e.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        // Stops a running snap first, so the position read next is where the
                        // bubble actually is and the animator cannot pull it back during the drag.
                        snapAnimator?.cancel()
                        bInitX = lp.x
                        bInitY = lp.y
                        bTouchX = e.rawX
                        bTouchY = e.rawY
                        bMoved = false
                        // Đảm bảo nút bấm có phản hồi mềm mại khi nhấn xuống
                        bubbleCircle.animate().scaleX(0.92f).scaleY(0.92f).setDuration(90).start()
                        // Returning true on ACTION_DOWN is what makes the view receive the
                        // following MOVE and UP events.
                        true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val dx = (e.rawX - bTouchX).toInt()
                        val dy = (e.rawY - bTouchY).toInt()
                        // Once the finger passes the slop on either axis, bMoved stays true for
                        // the rest of the gesture, and small shakes near the start do not move the
                        // window.
                        if (abs(dx) > tapSlopPx || abs(dy) > tapSlopPx) bMoved = true
                        if (bMoved) {
                            // Keeps the whole wrapper on screen. The 0 lower bound keeps the
                            // coerceIn range valid on very narrow screens.
                            val maxX = (screenWidthPx() - wrapperSize).coerceAtLeast(0)
                            // The top limit is 24dp and the bottom limit leaves 36dp below the
                            // wrapper. Raising the bottom limit to at least 24dp keeps coerceIn
                            // from getting an empty range, which would throw.
                            val maxY = (screenHeightPx() - wrapperSize - 36.dp).coerceAtLeast(24.dp)
                            lp.x = (bInitX + dx).coerceIn(0, maxX)
                            lp.y = (bInitY + dy).coerceIn(24.dp, maxY)
                            // Moves by the total offset from the down point rather than step by
                            // step. Example: a down at rawX 100 with lp.x 12, then a move to rawX
                            // 160, gives lp.x 72 before clamping.
                            safeUpdateLayout(root, lp)
                        }
                        true
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        // Trả lại kích thước ở mức flat chuẩn
                        bubbleCircle.animate().scaleX(1f).scaleY(1f).setDuration(110).start()
                        // A gesture that never passed the slop opens the panel. ACTION_CANCEL
                        // takes the same branch as UP.
                        if (!bMoved) {
                            expandToPanel()
                        } else {
                            // After a drag, the bubble glides to the nearer side edge instead of
                            // staying where it was dropped.
                            snapBubbleToEdge(root, lp, wrapperSize)
                        }
                        true
                    }
                    else -> false
                }
            }

            // ── Tương tác kéo thả Thanh điều khiển ──────────────────────────────
            var startParamX = 0
            var startParamY = 0
            var startRawX = 0f
            var startRawY = 0f
            var isPanelMoved = false

            // Unlike the bubble, the panel moves on every MOVE event, with no slop. The 6px check
            // only sets isPanelMoved.
            val dragListener = View.OnTouchListener { _, e ->
                when (e.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        startParamX = lp.x
                        startParamY = lp.y
                        startRawX = e.rawX
                        startRawY = e.rawY
                        isPanelMoved = false
                        true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val dx = (e.rawX - startRawX).toInt()
                        val dy = (e.rawY - startRawY).toInt()
                        // For any other action this listener returns isPanelMoved, so an UP after
                        // a real drag counts as consumed.
                        if (abs(dx) > 6 || abs(dy) > 6) isPanelMoved = true
                        // Bounds assume a 304dp-wide panel and keep at least 140dp of height above
                        // the bottom edge. The lower limits keep both coerceIn ranges valid.
                        val maxX = (screenWidthPx() - 304.dp).coerceAtLeast(0)
                        val maxY = (screenHeightPx() - 140.dp).coerceAtLeast(24.dp)
                        lp.x = (startParamX + dx).coerceIn(0, maxX)
                        lp.y = (startParamY + dy).coerceIn(24.dp, maxY)
                        safeUpdateLayout(root, lp)
                        true
                    }
                    else -> isPanelMoved
                }
            }
            // The same listener is attached to both handles. Its captured start values are shared,
            // which works because only one gesture runs at a time.
            dragArea.setOnTouchListener(dragListener)
            txtStatus.setOnTouchListener(dragListener)

            // addView can fail, for example when overlay permission is missing. rootFrame is set
            // only on success, so a later show() can try again.
            try {
                wm.addView(root, lp)
                rootFrame = root
            } catch (t: Throwable) {
                BotLogger.log("[Lỗi Thanh Nổi] Không thể hiển thị ô nổi: ${t.message}")
                Toast.makeText(context, "Lỗi mở Ô Nổi: hãy kiểm tra quyền 'Hiển thị trên ứng dụng khác' & 'Cửa sổ pop-up' trong MIUI!", Toast.LENGTH_LONG).show()
                // Returning here skips the initial render and listener registration, so nothing is
                // subscribed while no window exists.
                return@post
            }

            // Nạp dữ liệu khởi tạo mặc định
            lastSettings = BotConfig.load(context)
            // Settings are reloaded and telemetry is snapshotted at show time, because the values
            // cached at construction may be stale.
            val initialTelemetry = BotTelemetry.snapshot()
            lastTelemetry = initialTelemetry
            // These renders run after rootFrame is set; before that, each of them would return
            // early.
            renderModePills(lastSettings, initialTelemetry.activeTaskTag)
            renderQuickButtons(lastSettings)
            renderBubbleState()
            // Listeners are registered last, after the views exist and the window has been added.
            BotTelemetry.addListener(telemetryListener)
            BotLogger.addListener(logListener)
            BotConfig.addListener(settingsListener)
        }
    }

    /**
     * Skips the update when the view is not attached, and ignores exceptions from
     * updateViewLayout, so late animation frames or drags after removal do not crash.
     */
    private fun safeUpdateLayout(view: View, lp: WindowManager.LayoutParams) {
        if (view.isAttachedToWindow) {
            try { wm.updateViewLayout(view, lp) } catch (_: Exception) {}
        }
    }

    // ── HIỆU ỨNG NẮM CẠNH MÉP MÀN HÌNH (MAGNET EDGE) ──────────────────────────────
    private fun snapBubbleToEdge(
        root: FrameLayout,
        lp: WindowManager.LayoutParams,
        bubbleWidthPx: Int
    ) {
        // Chooses a side by comparing the bubble's centre with the screen's centre, then animates
        // lp.x there while lp.y stays put.
        val screenW = screenWidthPx()
        val edgePadding = 4.dp // Hút sát mép viền màn hình (4dp chống cắt bóng viền xanh)

        // Example at density 3 on a 1080px-wide screen: the wrapper is 192px and the padding 12px.
        // lp.x 400 puts the centre at 496, left of 540, so the target is 12. lp.x 500 puts it at
        // 596, so the target is 1080-192-12 = 876.
        val targetX = if (lp.x + (bubbleWidthPx / 2) < screenW / 2) {
            edgePadding
        } else {
            (screenW - bubbleWidthPx - edgePadding).coerceAtLeast(0)
        }

        // Lưu tọa độ nằm cạnh mới
        savedBubbleX = targetX
        // The saved position is the final snapped one, not the current animated value, so an
        // expand during the animation restores to the edge.
        savedBubbleY = lp.y

        // Cancels any earlier snap so two animators never write lp.x at once.
        snapAnimator?.cancel()
        val animator = ValueAnimator.ofInt(lp.x, targetX).apply {
            duration = 210
            // Di chuyển chậm dần khi tới sát mép
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                // Each frame writes the animated x into the shared LayoutParams and pushes it to
                // the window.
                lp.x = it.animatedValue as Int
                safeUpdateLayout(root, lp)
            }
        }
        animator.start()
        snapAnimator = animator
    }

    // ── NỚI RỘNG THÀNH BẢNG ĐIỀU KHIỂN TRUNG TÂM ──────────────────────────────────
    private fun expandToPanel() {
        // Does nothing when the window is not shown (rootFrame or windowLp null) or when the panel
        // is already open.
        val r = rootFrame ?: return
        val lp = windowLp ?: return
        if (isPanelOpen) return

        // The snap is cancelled before the position is saved. savedBubbleX then holds wherever the
        // animation stopped, not its target.
        snapAnimator?.cancel()
        savedBubbleX = lp.x
        savedBubbleY = lp.y

        // Only one of the bubble wrapper and the panel is visible at a time, and the WRAP_CONTENT
        // window resizes to whichever is showing.
        isPanelOpen = true
        bubbleWrapper.visibility = View.GONE
        panelContainer.visibility = View.VISIBLE

        // The panel width is taken as a fixed 304dp for centring, rather than measured.
        val panelW = 304.dp
        val screenW = screenWidthPx()
        val screenH = screenHeightPx()

        // Căn giữa Panel theo màn hình khi mở bảng chế độ
        lp.x = ((screenW - panelW) / 2).coerceAtLeast(8.dp)
        // The panel keeps the bubble's height, clamped between 36dp and 260dp above the bottom
        // edge. Example at density 3 with a 2400px-tall screen: the range is 108 to 1620, so a
        // bubble at y 1800 opens the panel at 1620.
        lp.y = savedBubbleY.coerceIn(36.dp, (screenH - 260.dp).coerceAtLeast(36.dp))
        safeUpdateLayout(r, lp)
    }

    /**
     * Reverses expandToPanel. It does nothing when the window is gone or the panel is already
     * closed.
     */
    private fun collapseToBubble() {
        val r = rootFrame ?: return
        val lp = windowLp ?: return
        if (!isPanelOpen) return

        isPanelOpen = false
        panelContainer.visibility = View.GONE
        bubbleWrapper.visibility = View.VISIBLE

        // Uses the same 64dp wrapper size and the same bounds as dragging, so a rotation while the
        // panel is open still brings the bubble back on screen.
        val bubbleSize = 64.dp
        val maxX = (screenWidthPx() - bubbleSize).coerceAtLeast(0)
        val maxY = (screenHeightPx() - bubbleSize - 36.dp).coerceAtLeast(24.dp)

        // Khôi phục nằm sát rìa cạnh viền màn hình ban đầu
        lp.x = savedBubbleX.coerceIn(0, maxX)
        lp.y = savedBubbleY.coerceIn(24.dp, maxY)
        safeUpdateLayout(r, lp)
        // Redraws the bubble, because state changes that happened while it was hidden were drawn
        // to views the user could not see.
        renderBubbleState()
    }

    /**
     * Builds the bubble's look from isRunningNow, lastStatusText and the cached telemetry's active
     * task tag.
     */
    private fun renderBubbleState() {
        if (rootFrame == null) return
        // The error look applies only while the bot is not running and the status text begins with
        // "Dừng:", in any case.
        val isErr = !isRunningNow && lastStatusText.startsWith("Dừng:", ignoreCase = true)

        // Branches are checked in order, so a running state always wins over the error state. The
        // "produce" tag has no branch of its own here and falls through to the generic running
        // colours.
        val (accentColor, bgColor) = when {
            isRunningNow && lastTelemetry.activeTaskTag == "merge" ->
                Color.rgb(167, 139, 250) to Color.argb(245, 11, 35, 30)
            isRunningNow && lastTelemetry.activeTaskTag == "salvage" ->
                Color.rgb(34, 211, 238) to Color.argb(245, 11, 35, 30)
            isRunningNow && lastTelemetry.activeTaskTag == "trash" ->
                Color.rgb(251, 191, 36) to Color.argb(245, 11, 35, 30)
            isRunningNow ->
                Color.rgb(34, 197, 94) to Color.argb(245, 11, 35, 30)
            isErr ->
                Color.rgb(239, 68, 68) to Color.argb(245, 55, 18, 24)
            else ->
                Color.rgb(56, 189, 248) to Color.argb(242, 15, 23, 42)
        }

        // The stroke becomes 3dp while running and 2dp otherwise.
        bubbleCircle.background = circleBg(bgColor, accentColor, if (isRunningNow) 3 else 2)

        val iconStr = when {
            isRunningNow && lastTelemetry.activeTaskTag == "merge" -> "🧩"
            isRunningNow && lastTelemetry.activeTaskTag == "produce" -> "🏭"
            isRunningNow && lastTelemetry.activeTaskTag == "salvage" -> "🤿"
            isRunningNow && lastTelemetry.activeTaskTag == "trash" -> "🧹"
            isRunningNow -> "⚡"
            isErr -> "⚠"
            else -> "🌊"
        }
        txtBubbleIcon.text = iconStr
        txtBubbleSub.text = when {
            isRunningNow -> "CHẠY"
            isErr -> "LỖI"
            else -> "AUTO"
        }
        txtBubbleSub.setTextColor(accentColor)

        // Cập nhật tổng tài sản cày được vào Badge nhãn nổi
        val totalEvents = lastTelemetry.totalMerges + lastTelemetry.totalMergeOrders + lastTelemetry.totalCrafted + lastTelemetry.totalPlanted + lastTelemetry.totalSalvages + lastTelemetry.totalTrashCollected
        // Sums six telemetry counters. Example: 3 merges and 5 crafted items with the rest at zero
        // shows "+8"; a total of 150 shows "99+"; zero hides the badge.
        if (totalEvents > 0) {
            txtBubbleBadge.visibility = View.VISIBLE
            // The badge colour also tracks running state, even when the count does not change.
            txtBubbleBadge.text = if (totalEvents > 99) "99+" else "+$totalEvents"
            txtBubbleBadge.background = pillBg(
                if (isRunningNow) Color.rgb(22, 163, 74) else Color.rgb(37, 99, 235),
                Color.rgb(15, 23, 42), 1, 10
            )
        } else {
            txtBubbleBadge.visibility = View.GONE
        }
    }

    /**
     * This only switches visibility. The window has WRAP_CONTENT size, so it grows or shrinks to
     * fit.
     */
    private fun toggleDetails() {
        isDetailsOpen = !isDetailsOpen
        detailsPanel.visibility = if (isDetailsOpen) View.VISIBLE else View.GONE
        btnDetails.text = if (isDetailsOpen) "▴" else "▾"
    }

    // ── LOGIC BẬT/TẮT CÁC BỘ MODULE ───────────────────────────────────────────────
    private fun toggleMergeMode() {
        // Each toggle follows the same pattern: load the stored settings, copy them with one field
        // changed, then save. None of them restyles the pills directly; the pills update when
        // settingsListener is called.
        val cfg = BotConfig.load(context)
        val enable = !cfg.enableMergeModule
        BotConfig.save(context, cfg.copy(enableMergeModule = enable))
        BotLogger.log("[Ô Nổi] Auto Hợp Nhất (Merge-2) -> ${if (enable) "BẬT" else "TẮT"}")
    }

    private fun cycleMergeSpeed() {
        val cfg = BotConfig.load(context)
        // Moves to whatever value next() returns for the current speed.
        val nextSpeed = cfg.mergeSpeed.next()
        BotConfig.save(context, cfg.copy(mergeSpeed = nextSpeed))
        BotLogger.log("[Nhanh] Tốc độ Hợp Nhất -> ${nextSpeed.label}")
    }

    private fun toggleProduceMode() {
        val cfg = BotConfig.load(context)
        val enable = !cfg.isProductionEnabled
        // Whatever isProductionEnabled reports, factory and farm are both set to its negation, so
        // this pill always leaves them equal.
        BotConfig.save(context, cfg.copy(enableFactoryModule = enable, enableFarmModule = enable))
        BotLogger.log("[Ô Nổi] Auto Sản Xuất (Nhà Máy + Nông Trại) -> ${if (enable) "BẬT" else "TẮT"}")
    }

    private fun toggleSalvageMode() {
        val cfg = BotConfig.load(context)
        val enable = !cfg.enableSalvageModule
        BotConfig.save(context, cfg.copy(enableSalvageModule = enable))
        BotLogger.log("[Ô Nổi] Auto Trục Vớt (Xưởng Đóng Tàu Lặn) -> ${if (enable) "BẬT" else "TẮT"}")
    }

    /**
     * Only the on/off flag changes here. The collection style stays as it is, and the log names
     * the current style.
     */
    private fun toggleTrashMode() {
        val cfg = BotConfig.load(context)
        val enable = !cfg.enableTrashModule
        BotConfig.save(context, cfg.copy(enableTrashModule = enable))
        BotLogger.log("[Ô Nổi] Auto Nhặt Rác (${cfg.trashCollectMode.shortLabel}) -> ${if (enable) "BẬT" else "TẮT"}")
    }

    /**
     * Changes only the collection style, whether or not the trash module is on.
     */
    private fun cycleTrashMode() {
        val cfg = BotConfig.load(context)
        val nextMode = cfg.trashCollectMode.next()
        BotConfig.save(context, cfg.copy(trashCollectMode = nextMode))
        BotLogger.log("[Nhanh] Kiểu Nhặt Rác -> ${nextMode.label}")
    }

    private fun cycleQuickInterval() {
        val options = listOf(10, 20, 45, 60, 120)
        val cfg = BotConfig.load(context)
        // Moves to the first option greater than the current interval, wrapping to the first
        // option past the end. Examples: 20 becomes 45, 30 becomes 45, and 120 or more becomes 10.
        val idx = options.indexOfFirst { it > cfg.loopIntervalSec }
        val nextSec = if (idx >= 0) options[idx] else options[0]
        BotConfig.save(context, cfg.copy(loopIntervalSec = nextSec))
        BotLogger.log("[Nhanh] Đổi thời gian nghỉ -> ${nextSec}s")
    }

    private fun toggleQuickTarget() {
        val cfg = BotConfig.load(context)
        // Switches between 45 and 50. Any value of 50 or more becomes 45, and anything below
        // becomes 50. Example: 60 becomes 45, and 30 becomes 50.
        val next = if (cfg.targetStock >= 50) 45 else 50
        BotConfig.save(context, cfg.copy(targetStock = next))
        BotLogger.log("[Nhanh] Đổi ngưỡng kho -> $next/50")
    }

    private fun toggleQuickFarm() {
        val cfg = BotConfig.load(context)
        // Flips only the farm flag, so after this the factory and farm flags may differ.
        val enable = !cfg.enableFarmModule
        BotConfig.save(context, cfg.copy(enableFarmModule = enable))
        BotLogger.log("[Nhanh] Nông Trại Tự Động -> ${if (enable) "BẬT" else "TẮT"}")
    }

    // ── RENDER GIAO DIỆN TRẠNG THÁI NÚT CHUYỂN ───────────────────────────────────
    private fun renderModePills(cfg: BotSettings, activeTaskTag: String?) {
        // Called from both the settings and telemetry listeners, so it needs both the settings and
        // the tag of the task running now.
        if (rootFrame == null) return

        fun styleMode(
            tv: TextView,
            onLabel: String,
            enabled: Boolean,
            forceActive: Boolean,
            activeColorOn: Int
        ) {
            // An enabled mode gets a check mark, white text and its own fill. A disabled mode gets
            // grey text on a dark fill.
            tv.text = if (enabled) "$onLabel ✓" else onLabel
            tv.setTextColor(if (enabled) Color.WHITE else Color.rgb(148, 163, 184))
            val bgColor = if (!enabled) Color.rgb(30, 41, 59) else activeColorOn
            // The task running now gets a light 2dp stroke. The highlight follows the tag even
            // when that mode's flag is off.
            val strokeColor = when {
                forceActive -> Color.rgb(125, 211, 252)
                enabled -> Color.argb(140, 255, 255, 255)
                else -> Color.rgb(71, 85, 105)
            }
            tv.background = pillBg(bgColor, strokeColor, if (forceActive) 2 else 1, 8)
        }

        // Each pill is compared with one fixed tag: "merge", "produce", "salvage" or "trash".
        styleMode(
            pillMerge, "🧩 Hợp nhất",
            enabled = cfg.enableMergeModule,
            forceActive = (activeTaskTag == "merge"),
            activeColorOn = Color.rgb(109, 40, 217)
        )

        styleMode(
            pillProduce, "🏭 Sản xuất",
            enabled = cfg.isProductionEnabled,
            forceActive = (activeTaskTag == "produce"),
            activeColorOn = Color.rgb(21, 128, 61)
        )

        styleMode(
            pillSalvage, "🤿 Trục vớt",
            enabled = cfg.enableSalvageModule,
            forceActive = (activeTaskTag == "salvage"),
            activeColorOn = Color.rgb(14, 116, 144)
        )

        styleMode(
            pillTrash, "🧹 Nhặt rác",
            enabled = cfg.enableTrashModule,
            forceActive = (activeTaskTag == "trash"),
            activeColorOn = Color.rgb(180, 83, 9)
        )
    }

    /**
     * Rewrites every shortcut label from the settings, and recreates their backgrounds each call.
     */
    private fun renderQuickButtons(cfg: BotSettings) {
        if (rootFrame == null) return

        btnQuickInterval.text = "⏱ ${cfg.loopIntervalSec}s"
        btnQuickTarget.text = "Kho ${cfg.targetStock}"
        btnQuickMergeSpeed.text = "⚡ ${cfg.mergeSpeed.shortLabel}"
        btnQuickMergeSpeed.background = pillBg(Color.rgb(109, 40, 217), null, 1, 8)

        btnQuickFarm.text = if (cfg.enableFarmModule) "🌾 Trại: ON" else "🌾 Trại: OFF"
        btnQuickFarm.background = pillBg(
            if (cfg.enableFarmModule) Color.rgb(21, 128, 61) else Color.rgb(51, 65, 85),
            null, 1, 8
        )

        btnQuickTrashMode.text = "🧹 ${cfg.trashCollectMode.shortLabel}"
        btnQuickTrashMode.background = pillBg(Color.rgb(146, 64, 14), null, 1, 8)
    }

    /**
     * Fills the details area from one telemetry snapshot. The text lines are overwritten and the
     * dot row is rebuilt from scratch.
     */
    private fun renderTelemetry(st: TelemetryState) {
        if (rootFrame == null) return
        txtKpi.text = "Vòng #${st.cyclesCompleted} • 🧩+${st.totalMerges} • 🏭+${st.totalCrafted} • 🌾+${st.totalPlanted} • 🤿${st.totalSalvages} • 🧹${st.totalTrashCollected}"
        txtMergeLine.text = "🧩 Hợp Nhất: ${st.mergeSummary}"
        txtFarmLine.text = "🌾 Nông Trại: ${st.farm.lastSummary}"
        txtSalvageLine.text = "🤿 Trục Vớt: ${st.salvageSummary}"
        txtTrashLine.text = "🧹 Nhặt Rác: ${st.trashSummary}"

        // Old dots are removed first, so the row always matches the current list of names and
        // never piles up.
        factoryDotsRow.removeAllViews()
        val names = DynamicFactoryStore.getAllKnownFactoryNames(context)
        // At most twelve factories get a dot, in the order the store returns their names.
        for ((idx, name) in names.take(12).withIndex()) {
            val fs = st.factories[name]
            // A name with no entry in this snapshot gets a dark fill. The other colours follow the
            // factory's status level.
            val dotBg = when (fs?.statusLevel) {
                StatusLevel.FULL -> Color.rgb(34, 197, 94)
                StatusLevel.ACTIVE -> Color.rgb(56, 189, 248)
                StatusLevel.BLOCKED -> Color.rgb(239, 68, 68)
                StatusLevel.DISABLED -> Color.rgb(100, 116, 139)
                StatusLevel.IDLE -> Color.rgb(245, 158, 11)
                null -> Color.rgb(51, 65, 85)
            }
            // The dot shows the factory's occupied count when one is known, otherwise its 1-based
            // position. Example: the third name with no status shows "3".
            val dotText = fs?.occupied?.toString() ?: "${idx + 1}"
            TextView(context).apply {
                text = dotText
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 9f)
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                background = pillBg(dotBg, null, 1, 5)
                // Fixed 20×17dp dots with 2dp gaps, so twelve dots use 264dp of the 286dp row.
                layoutParams = LinearLayout.LayoutParams(20.dp, 17.dp).apply { marginEnd = 2.dp }
            }.also { factoryDotsRow.addView(it) }
        }
    }

    /**
     * Posted to the main thread like the other public methods, so it can be called from any
     * thread.
     */
    fun setRunningState(running: Boolean) {
        mainHandler.post {
            // The flag is stored before the rootFrame check, so it still counts when the overlay
            // is shown later.
            isRunningNow = running
            // Only the three top-row buttons and the bubble react. Mode pills stay as they are.
            if (rootFrame == null) return@post
            btnLoop.visibility = if (running) View.GONE else View.VISIBLE
            btnOnce.visibility = if (running) View.GONE else View.VISIBLE
            btnStop.visibility = if (running) View.VISIBLE else View.GONE
            renderBubbleState()
        }
    }

    /**
     * Stores the text even while hidden, because renderBubbleState reads it to detect the "Dừng:"
     * error state.
     */
    fun updateStatus(text: String) {
        mainHandler.post {
            lastStatusText = text
            if (rootFrame != null) {
                txtStatus.text = text
                renderBubbleState()
            }
        }
    }

    /**
     * Tears down in reverse order of show(). It is posted, so it runs after any show() that was
     * posted earlier.
     */
    fun hide() {
        mainHandler.post {
            // The animator is cancelled before the window goes away, so no further frames move the
            // window.
            snapAnimator?.cancel()
            snapAnimator = null
            // Listeners are removed first, so no new updates arrive for a window that is being
            // removed.
            BotTelemetry.removeListener(telemetryListener)
            BotLogger.removeListener(logListener)
            BotConfig.removeListener(settingsListener)
            val r = rootFrame
            if (r != null) {
                // Errors from removeView are swallowed, so calling hide() twice or on a half-built
                // overlay does not throw.
                try { wm.removeView(r) } catch (_: Exception) {}
            }
            // With rootFrame null, every render method and listener callback returns early, and a
            // later show() builds a fresh window.
            rootFrame = null
            // Clearing both makes expandToPanel and collapseToBubble return early until the next
            // show(), which starts again with the bubble.
            windowLp = null
            isPanelOpen = false
        }
    }
}
