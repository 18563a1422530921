/*
 * Draws timed lyric lines with a typewriter effect: parseLrc turns LRC text into a sorted
 * timeline, and a main-looper Runnable calls onFrame about every 16 ms. Each frame advances lines
 * by elapsed wall-clock time, grows the typed character count and moves per-character shake
 * offsets, then invalidates so onDraw paints the result. Each new line gets a random position and
 * tilt from placeRandomly, and with showFading the replaced line lingers as a rising, fading copy.
 * Playback is kept in startTime, pausedElapsed and curLine, which setLrc, play, pause, seekToMs
 * and stop reset or shift; the loop keeps redrawing while paused.
 */
package com.solvinex.overlay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import kotlin.math.pow
import kotlin.random.Random

/**
 * LyricView - 歌词渲染 View。
 * 支持打字机效果、抖动、淡出残留等。
 */
class LyricView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * One timed lyric: timeMs is the offset from the start of playback at which its text begins to
     * type.
     */
    data class LyricLine(val timeMs: Long, val text: String)

    /**
     * Colors are plain RGB ints; drawLine sets each paint's alpha after its color, so values
     * without an alpha byte, like the defaults, still draw at the line's alpha. fadeSpeed and
     * riseSpeed are applied once per onFrame, not scaled by elapsed time.
     */
    data class Style(
        val textColor: Int = 0xFFFFFF,
        val strokeColor: Int = 0xD8A523,
        val glowColor: Int = 0xD8A523,
        val glowEnabled: Boolean = false,
        val fontPx: Float = 46f,
        val strokeWidth: Float = 1.0f,
        val spacing: Float = 8f,
        val shakeIntensity: Float = 2.0f,
        val shakeSpeedMs: Int = 143,
        val fadeSpeed: Float = 0.04f,
        val riseSpeed: Float = 1.0f,
        val angleMax: Float = 10f,
        val mode: String = "chinese",
        val showFading: Boolean = false,
        val maxIntervalMs: Long = 10000,
        val maxDurationMs: Long = 4000,
        val marginMs: Long = 1800,
    )

    /**
     * A new Style only triggers a redraw; the current line keeps its position and tilt until
     * placeRandomly runs for the next line or a seek.
     */
    var style: Style = Style()
        set(value) { field = value; invalidate() }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.LEFT }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)

    private var offscreenBitmap: Bitmap? = null
    private var offscreenCanvas: Canvas? = null

    private var timeline = listOf<LyricLine>()
    /**
     * Index of the next timeline entry to advance to; once a line has been advanced, the one on
     * screen is curLine - 1, which speedForCurrentLine relies on.
     */
    private var curLine = 0
    /**
     * Wall-clock time taken as lyric time zero; onFrame computes elapsed lyric time as now -
     * startTime.
     */
    private var startTime = 0L
    private var fullText = ""
    /**
     * Fractional count of typed characters; onDraw shows only its integer part.
     */
    private var charIndex = 0f
    private var playing = false

    private var curX = 0f
    private var curY = 0f
    private var curAngle = 0f
    private var charShakes = mutableListOf<Shake>()
    private val fading = mutableListOf<FadingLine>()

    /**
     * Time of the previous frame; 0 means none yet, so the first playing frame takes the 50 ms
     * clamp as its step.
     */
    private var lastFrame = 0L
    // 诊断：绘制计数 + 调试字符串
    var drawCount = 0; private set
    var debugText = ""; private set
    /**
     * Lyric time reached at pause, from which play rebuilds startTime.
     */
    private var pausedElapsed = 0L

    private val rng = Random(System.currentTimeMillis())
    private val measureRect = Rect()

    // 渲染循环
    private val frameHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself 16 ms after each frame, so the loop runs until its callbacks are removed.
     */
    private val renderer = object : Runnable {
        override fun run() {
            onFrame()
            frameHandler.postDelayed(this, 16L) // ~60fps
        }
    }

    init {
        // 消耗所有触摸事件
        setOnTouchListener { _, _ -> true }
        setLayerType(LAYER_TYPE_SOFTWARE, null)  // 使用软件图层渲染
        startRenderer()
    }

    /**
     * Removing before posting keeps a single chain queued, even though init and onAttachedToWindow
     * both call this.
     */
    fun startRenderer() {
        frameHandler.removeCallbacks(renderer)
        frameHandler.post(renderer)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startRenderer()
    }

    // The loop stops with the window, so a removed view no longer runs frames or stays held by the looper.
    override fun onDetachedFromWindow() {
        frameHandler.removeCallbacks(renderer)
        super.onDetachedFromWindow()
    }

    /**
     * A positive positionMs jumps there and starts playing; otherwise the first line is placed
     * with nothing typed and only autoplay starts the clock. Text with no timed lines returns
     * before anything is placed.
     */
    fun setLrc(text: String?, autoplay: Boolean = false, positionMs: Long = 0) {
        timeline = parseLrc(text ?: "")
        curLine = 0; fullText = ""; charIndex = 0f; fading.clear()
        // The clock starts again with the new lyrics, so play() does not go on from the previous song's offset.
        startTime = System.currentTimeMillis(); pausedElapsed = 0
        if (timeline.isEmpty()) return
        if (positionMs > 0) {
            seekToMs(positionMs)
        } else {
            if (timeline.isNotEmpty()) {
                fullText = timeline[0].text; charIndex = 0f
                placeRandomly(fullText.length)
            }
            if (autoplay) {
                startTime = System.currentTimeMillis()
                playing = true
            }
        }
        invalidate()
    }

    /**
     * A positive position always seeks and plays; a zero position resumes from the paused offset
     * and does nothing if already playing.
     */
    fun play(mediaPosMs: Long = 0) {
        if (timeline.isEmpty()) return
        if (mediaPosMs > 0) {
            seekToMs(mediaPosMs)
        } else if (!playing) {
            startTime = System.currentTimeMillis() - pausedElapsed
            playing = true
        }
    }
    /**
     * Records lyric time only while playing, so a second pause keeps the first offset.
     */
    fun pause() { if (playing) pausedElapsed = System.currentTimeMillis() - startTime; playing = false }
    /**
     * The timeline is cleared too, so play returns at once until setLrc loads new text.
     */
    fun stop() {
        playing = false; timeline = listOf(); fullText = ""; charIndex = 0f
        fading.clear(); pausedElapsed = 0; lastFrame = 0L
        invalidate()
    }
    fun isPlaying() = playing

    /**
     * Shows the last line whose time is at or before ms, fully typed. Example: times 0, 5000 and
     * 9000 with ms 6000 give lastLine 1 and curLine 2, so the 9000 line types in when elapsed
     * reaches it. If no line has reached ms, lastLine stays 0.
     */
    fun seekToMs(ms: Long) {
        var lastLine = 0
        for (i in timeline.indices) {
            if (timeline[i].timeMs <= ms) lastLine = i else break
        }
        // curLine is the next line to advance to, as after advanceLine.
        curLine = lastLine + 1
        if (lastLine in timeline.indices) {
            fullText = timeline[lastLine].text
            charIndex = fullText.length.toFloat() // 直接完整显示
            placeRandomly(fullText.length)
        }
        // Shifting startTime makes elapsed in the next onFrame equal ms.
        startTime = System.currentTimeMillis() - ms
        playing = true
    }

    private fun parseLrc(txt: String): List<LyricLine> {
        // Tags in a row, as in "[00:10.00][01:20.00]chorus", each give the text at their time. The fraction
        // is scaled by its digit count: "[01:02.5]" and "[01:02.50]" both give 62500 ms, and "[00:10.123]"
        // gives 10123 ms.
        val pattern = Regex("\\[(\\d+):(\\d+)(?:[.:](\\d+))?\\](.*)")
        val result = mutableListOf<LyricLine>()
        for (line in txt.lines()) {
            // find, not matchEntire, lets text precede the first tag; lines without a numeric tag
            // are skipped.
            val first = pattern.find(line.trim()) ?: continue
            // Each remainder is tried again as a whole tag line, so the sequence stops at the
            // first remainder that is not one, and that remainder is the text shared by all tags.
            val tags = generateSequence(first) { pattern.matchEntire(it.groupValues[4].trim()) }.toList()
            val text = tags.last().groupValues[4].trim()
            for (m in tags) {
                val min = m.groupValues[1].toInt()
                val sec = m.groupValues[2].toInt()
                val fracRaw = m.groupValues[3]
                val frac = if (fracRaw.isNotEmpty()) fracRaw.toDouble() / 10.0.pow(fracRaw.length) else 0.0
                val ms = ((min * 60 + sec + frac) * 1000).toLong()
                // Tags with empty text add no entry.
                if (text.isNotEmpty()) result.add(LyricLine(ms, text))
            }
        }
        // sortedBy is stable, so lines sharing a time keep their order from the text.
        return result.sortedBy { it.timeMs }
    }

    /**
     * Width as drawLine advances it: each glyph's measured width plus spacing once per character.
     */
    private fun textWidthPx(txt: String): Float {
        setTypefaceForPaint()
        return paint.measureText(txt) + style.spacing * txt.length
    }

    /**
     * Run before measuring and drawing so every paint follows the current Style's size and stroke
     * width.
     */
    private fun setTypefaceForPaint() {
        paint.textSize = style.fontPx
        textPaint.textSize = style.fontPx
        strokePaint.textSize = style.fontPx
        strokePaint.strokeWidth = style.strokeWidth * 2.0f
        strokePaint.strokeJoin = Paint.Join.ROUND
        // 填充层：无描边，纯文字
        textPaint.strokeWidth = 0f
        textPaint.typeface = Typeface.DEFAULT_BOLD
        textPaint.style = Paint.Style.FILL
    }

    /**
     * Taken from the display metrics, so placement is bounded by the screen rather than by the
     * view's own size.
     */
    private val screenW get() = resources.displayMetrics.widthPixels
    private val screenH get() = resources.displayMetrics.heightPixels

    /**
     * len sizes the shake list while the width is measured from fullText, so callers set fullText
     * first.
     */
    private fun placeRandomly(len: Int) {
        setTypefaceForPaint()
        val tw = textWidthPx(fullText)
        // At least 1 degree is used even when angleMax is 0.
        val ang = Math.max(style.angleMax, 1f) * Math.PI.toFloat() / 180f
        // Horizontal extent of the tilted line plus one font size of slack. Example: tw 400,
        // angleMax 10 and fontPx 46 give about 394 + 46 = 440.
        val slant = tw * kotlin.math.abs(kotlin.math.cos(ang)) + style.fontPx
        val mg = 24f
        // Too wide for the 24 px margins: center on the text width. Otherwise x is uniform over
        // what is left; with screen width 1080 and slant 440 that is 24 up to 616.
        val x = if (slant >= screenW - mg * 2) screenW / 2f - tw / 2f
                else mg + rng.nextFloat() * (screenW - mg * 2 - slant)
        val yMin = mg + style.fontPx; val yMax = screenH - mg - style.fontPx - 34
        // Falls back to 40% of screen height when the margins leave no vertical range.
        val y = if (yMax <= yMin) screenH * 0.4f else yMin + rng.nextFloat() * (yMax - yMin)
        curX = x; curY = y
        // Tilt is uniform between -angleMax and angleMax degrees.
        curAngle = -style.angleMax + rng.nextFloat() * style.angleMax * 2
        // Fresh Shake objects, so a list handed to a fading line is no longer moved by the current
        // line's updates.
        charShakes = MutableList(len) { Shake() }
    }

    private fun onFrame() {
        // While paused only the frame clock moves, so shakes and typing hold still.
        if (!playing) {
            lastFrame = System.currentTimeMillis(); invalidate(); return
        }
        val now = System.currentTimeMillis()
        // A stalled frame adds at most 50 ms of typing.
        val dt = (now - lastFrame).coerceAtMost(50L)
        if (lastFrame == 0L) lastFrame = now
        val elapsed = now - startTime

        // 换行先于打字
        if (timeline.isNotEmpty()) {
            // Several lines can pass in one frame after a stall or seek; each goes through
            // advanceLine.
            while (curLine < timeline.size) {
                if (timeline[curLine].timeMs <= elapsed) advanceLine(curLine) else break
            }
        }

        // 打字（用已更新的 currentSpeed）
        if (fullText.isNotEmpty()) {
            // Example: 50 ms per character and a 16 ms step add 0.32 characters.
            charIndex += dt / speedForCurrentLine()
            if (charIndex > fullText.length) charIndex = fullText.length.toFloat()
        }

        // 抖动 — 极快平滑，让每个位置几乎无延迟
        for (s in charShakes) {
            // On about 60% of frames a character picks a new target between -intensity and
            // intensity, scaled by 0.5 to 1.1; easing 30% of the gap per frame smooths the jumps.
            if (rng.nextFloat() < 0.6f) {
                s.tx = (-style.shakeIntensity + rng.nextFloat() * style.shakeIntensity * 2) * (0.5f + rng.nextFloat() * 0.6f)
                s.ty = (-style.shakeIntensity + rng.nextFloat() * style.shakeIntensity * 2) * (0.5f + rng.nextFloat() * 0.6f)
            }
            s.x += (s.tx - s.x) * 0.3f  // 几乎瞬间跟随
            s.y += (s.ty - s.y) * 0.3f
        }

        // 淡出动画
        for (line in fading) {
            // Starting at 0.85 with fadeSpeed 0.04, a line is removed after about 21 frames.
            line.alpha -= style.fadeSpeed
            line.y -= style.riseSpeed * 0.9f
            // Targets are not refreshed here, so a fading line eases to its last offsets and
            // settles.
            for (s in line.shakes) {
                s.x += (s.tx - s.x) * 0.3f; s.y += (s.ty - s.y) * 0.3f  // 同上平滑
            }
        }
        fading.removeAll { it.alpha <= 0.01f }

        lastFrame = System.currentTimeMillis()
        invalidate()
    }

    // 自适应速度：根据前后句真实间隔自动调节打字速度
    // 不被 dt clamp 影响（clamp 影响每帧 dt，不影响多帧累积的间隔）
    private var currentSpeed = 50f  // ms/char

    /**
     * Returns ms per character so a line finishes typing before the next begins. Gaps over
     * maxIntervalMs use maxDurationMs over the length; others use the gap minus marginMs, at least
     * 120 ms. Example: gap 3000 and length 12 give 1200 / 12 = 100 ms; gap 1500 gives 120 / 12 =
     * 10, raised to the 30 ms floor.
     */
    private fun speedForCurrentLine(): Float {
        val curIdx = curLine - 1  // 当前刚开始显示的行的索引
        if (curIdx < 0 || curIdx >= timeline.size) return currentSpeed

        val curLineObj = timeline[curIdx]
        val nextLine = if (curLine < timeline.size) timeline[curLine] else null
        val len = Math.max(1, fullText.length)

        if (nextLine != null) {
            val interval = nextLine.timeMs - curLineObj.timeMs
            currentSpeed = if (interval > style.maxIntervalMs) {
                Math.max(30f, style.maxDurationMs.toFloat() / len)
            } else {
                val effective = Math.max(120L, interval - style.marginMs)
                Math.max(30f, effective.toFloat() / len)
            }
        } else {
            // 末尾歌词：使用默认速度
            currentSpeed = 50f
        }
        return currentSpeed
    }

    /**
     * Only a line with something typed can start fading, and at most two fade at once; further
     * replaced lines vanish at once.
     */
    private fun advanceLine(lineIdx: Int) {
        if (lineIdx !in timeline.indices) return
        val nextText = timeline[lineIdx].text

        // 淡出当前行（打字中时）— 限制最多2条同时淡出
        if (style.showFading && fullText.isNotEmpty() && charIndex > 0 && fading.size < 2) {
            // The list is copied and placeRandomly then replaces charShakes, so the fading line
            // keeps the old Shake objects to itself.
            fading.add(FadingLine(fullText, curX, curY, curAngle, shakes = charShakes.toMutableList()))
        }

        // 切到下一行
        fullText = nextText
        charIndex = 0f
        placeRandomly(nextText.length)
        curLine++
        // 注意：速度在 onFrame 的 speedForCurrentLine() 中计算（不受 dt clamp 影响）
    }

    /**
     * Fading copies are drawn first so the current line paints over them.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        setTypefaceForPaint()  // 确保粗体
        // 淡出残留
        if (style.showFading) {
            for (line in fading) drawLine(canvas, line.text, line.x, line.y, line.angle, line.alpha, line.shakes, line.text.length)
        }
        // 当前行
        if (fullText.isNotEmpty()) {
            drawLine(canvas, fullText, curX, curY, curAngle, 1f, charShakes, charIndex.toInt())
        }
    }

    /**
     * Draws glyph by glyph along the tilt so each character takes its own shake offset. Example:
     * at 10 degrees a glyph 100 px along the line sits about 98.5 px right of and 17.4 px below
     * px, py.
     */
    private fun drawLine(canvas: Canvas, text: String, px: Float, py: Float, angleDeg: Float, alpha: Float, shakes: List<Shake>, upto: Int) {
        if (text.isEmpty()) return
        val visible = text.substring(0, upto.coerceIn(0, text.length))
        val ang = angleDeg * Math.PI.toFloat() / 180f
        val st = style
        val a = (255 * alpha).toInt().coerceIn(0, 255)

        textPaint.alpha = a
        textPaint.color = st.textColor
        textPaint.textSize = st.fontPx
        strokePaint.alpha = a
        strokePaint.color = st.strokeColor
        strokePaint.strokeWidth = st.strokeWidth * 2f
        val glowBase: Paint? = if (st.glowEnabled) strokePaint else null

        var dx = 0f
        for ((idx, ch) in visible.withIndex()) {
            // Characters without an offset are drawn unshaken.
            val s = shakes.getOrNull(idx) ?: Shake()
            val cx = px + Math.cos(ang.toDouble()).toFloat() * dx + s.x
            // py is moved down by 0.32 of the font size before being used as the text baseline.
            val cy = py + Math.sin(ang.toDouble()).toFloat() * dx + s.y + st.fontPx * 0.32f
            val glyph = ch.toString()

            // 辉光层
            if (glowBase != null && st.glowColor != Color.BLACK) {
                val gPaint = Paint(glowBase)
                gPaint.color = st.glowColor
                gPaint.alpha = (60 * alpha).toInt().coerceIn(0, 255)
                gPaint.style = Paint.Style.STROKE
                gPaint.strokeWidth = st.strokeWidth * 6f
                canvas.drawText(glyph, cx, cy, gPaint)
            }

            // 描边层 — 描边必须在填充层下面
            val sPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            sPaint.style = Paint.Style.STROKE
            sPaint.color = st.strokeColor
            sPaint.alpha = a
            sPaint.strokeWidth = st.strokeWidth * 2f
            sPaint.textSize = st.fontPx
            sPaint.typeface = Typeface.DEFAULT_BOLD
            sPaint.strokeJoin = Paint.Join.ROUND
            canvas.drawText(glyph, cx, cy, sPaint)

            // 填充层 — 文字颜色画在描边上面，描边不遮挡
            val fp = Paint(Paint.ANTI_ALIAS_FLAG)
            fp.style = Paint.Style.FILL
            fp.color = st.textColor
            fp.alpha = a
            fp.textSize = st.fontPx
            fp.typeface = Typeface.DEFAULT_BOLD
            canvas.drawText(glyph, cx, cy, fp)

            // Same advance as textWidthPx, which placement used for the line's width.
            dx += this.paint.measureText(glyph) + st.spacing
        }
    }

    /**
     * Snapshot of a replaced line; x and angle stay fixed while y and alpha change each frame.
     */
    private class FadingLine(
        val text: String, var x: Float, var y: Float, var angle: Float,
        var alpha: Float = 0.85f, val shakes: List<Shake>
    )

    /**
     * x, y is the current offset and tx, ty the target it eases toward.
     */
    private class Shake(var x: Float = 0f, var y: Float = 0f, var tx: Float = 0f, var ty: Float = 0f)
}
