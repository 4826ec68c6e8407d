package app.obmetro.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin

/**
 * Per-layout geometry, brushes, paths and text layouts, computed once so drawing allocates nothing
 * per frame; rebuild when density, size or text measurer changes.
 */
internal class SplashCache(
    d: Density,
    size: Size,
    m: TextMeasurer,
    val owl: ImageBitmap,
) {
    val w = size.width
    val h = size.height
    /**
     * Pixels per 1 sp at this density.
     */
    val u = with(d) { 1f.sp.toPx() }
    val cx = w / 2f

    // --- Owl rect: width capped by both screen width and screen height.
    val owlW: Float = minOf(w * 0.62f, h * 0.34f)
    /**
     * Keeps the bitmap's aspect ratio; a zero-width bitmap makes this non-finite.
     */
    val owlH: Float = owlW * owl.height / owl.width
    val owlBaseY = h * 0.50f          // resting bottom edge
    val owlCy = owlBaseY - owlH / 2f  // derived: glow, bubble ring and sparkles key off this
    val owlSrc = IntSize(owl.width, owl.height)

    // --- Gradients cached (rebuilt per frame allocates).
    val sky: Brush = Brush.verticalGradient(
        0.00f to SkyTop, 0.55f to SkyMid, 1.00f to SkyLow,
    )
    val glow: Brush = let {
        val c = Sun
        Brush.radialGradient(
            listOf(c.copy(alpha = 0.75f), c.copy(alpha = 0.25f), Color.Transparent),
            center = Offset(cx, owlCy),
            radius = owlW * 0.95f,
        )
    }
    val shadow = Color(0x2A1E3A66) // translucent dark blue

    // --- Clouds: y fraction, scale, drift speed, start x fraction.
    val cloudY = floatArrayOf(0.11f, 0.19f, 0.29f, 0.70f)
    val cloudS = floatArrayOf(1.00f, 0.72f, 0.85f, 0.62f)
    val cloudV = floatArrayOf(0.018f, 0.028f, 0.012f, 0.022f)
    val cloudX = floatArrayOf(0.18f, 0.78f, 0.52f, 0.30f)

    // --- Bubble ring: angle sweep + deterministic jitter, resting positions.
    val bubbleX = FloatArray(SplashTimeline.BUBBLES)
    val bubbleY = FloatArray(SplashTimeline.BUBBLES)
    /**
     * Radius ranges from 4.5% to 7.5% of owlW.
     */
    val bubbleR = FloatArray(SplashTimeline.BUBBLES) { i -> owlW * (0.045f + rnd(i, 3) * 0.03f) }

    // --- Sparkles: +/- fractions around the owl rect, paths (element-local).
    val sparkX = FloatArray(SplashTimeline.SPARKLES)
    val sparkY = FloatArray(SplashTimeline.SPARKLES)
    /**
     * Size ranges from 3.5% to 6% of owlW; it scales the unit sparkle path.
     */
    val sparkS = FloatArray(SplashTimeline.SPARKLES) { i -> owlW * (0.035f + rnd(i, 9) * 0.025f) }
    val sparkle: Path = Path().apply {
        // Four-point star spanning -1..1 on both axes, pinched toward 0.12.
        moveTo(0f, -1f); quadraticTo(0.12f, -0.12f, 1f, 0f); quadraticTo(0.12f, 0.12f, 0f, 1f)
        quadraticTo(-0.12f, 0.12f, -1f, 0f); quadraticTo(-0.12f, -0.12f, 0f, -1f); close()
    }

    // --- Heart: normalized cubic path, scaled per-draw.
    val heart: Path = Path().apply {
        moveTo(0f, 0.35f)
        cubicTo(-0.9f, -0.25f, -0.45f, -0.95f, 0f, -0.45f)
        cubicTo(0.45f, -0.95f, 0.9f, -0.25f, 0f, 0.35f)
        close()
    }
    // --- Drift: x positions and scale factors.
    val driftX = FloatArray(DRIFTS) { i -> w * (0.06f + rnd(i, 5) * 0.88f) }
    /**
     * Scale ranges 0.75..1.25; x positions span 6%..94% of the width.
     */
    val driftS = FloatArray(DRIFTS) { i -> 0.75f + rnd(i, 6) * 0.5f }

    // --- Swoosh: built under the wordmark; measured once.
    val swoosh = Path()
    val swooshPart = Path()
    val swooshMeasure = PathMeasure()

    // --- ObmeTro letters: measured ONCE; positions are fixed per layout.
    val letters = Array(SplashTimeline.LETTERS) { i ->
        m.measure("ObmeTro"[i].toString(), TextStyle(fontSize = 50.sp, fontWeight = FontWeight.Black, fontFamily = SplashFont), density = d)
    }
    /**
     * Letters are measured one by one, so this total has no kerning between pairs.
     */
    val lettersW = letters.sumOf { it.size.width.toDouble() }.toFloat()
    val textY = owlBaseY + owlH * 0.14f
    val slogan = m.measure(
        SPLASH_SLOGAN,
        TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = SplashFont), density = d
    )
    val glyphs = Array(8) { i ->
        m.measure("ABC123+★"[i].toString(), TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Black, fontFamily = SplashFont), density = d)
    }

    /**
     * Needs LETTERS ≥ 1; the stroke is 9% of the first letter's height.
     */
    val swooshStroke = Stroke(width = letters[0].size.height * 0.09f, cap = StrokeCap.Round)

    /**
     * Runs after every property initializer above, so owlCy, letters, lettersW and textY are
     * already set.
     */
    init {
        // --- Bubble ring: upper-front arc, per-bubble jitter.
        for (i in 0 until SplashTimeline.BUBBLES) {
            // Sweeps -200°..+20° in equal steps, 27.5° apart for 9 bubbles; BUBBLES must be at
            // least 2 or the step divides by zero.
            val a = Math.toRadians(-200.0 + i * 220.0 / (SplashTimeline.BUBBLES - 1)).toFloat()
            // Radius factor ranges from 0.68 to 0.78.
            val r = 0.68f + rnd(i, 2) * 0.10f
            bubbleX[i] = cx + cos(a) * owlW * r
            bubbleY[i] = owlCy + sin(a) * owlH * (0.92f * r)
        }
        // --- Sparkles: fixed offsets around the owl rect.
        val sp = floatArrayOf(-0.52f, -0.30f, 0.55f, -0.28f, 0.42f, -0.44f, 0.50f, 0.36f, -0.58f, 0.08f, 0.05f, -0.62f)
        // sp holds (x, y) pairs, so it needs 2 × SPARKLES entries.
        for (i in 0 until SplashTimeline.SPARKLES) {
            sparkX[i] = cx + sp[2 * i] * owlW; sparkY[i] = owlCy + sp[2 * i + 1] * owlH
        }
        // --- Swoosh curve in ObmeTro's final block frame (cx/textY/letters height).
        val lh = letters[0].size.height
        // Starts 42% of the word width left of centre, just under the letters.
        val sx = cx - lettersW * 0.42f; val sy = textY + lh * 0.92f
        swoosh.moveTo(sx, sy)
        swoosh.quadraticTo(cx, sy + lh * 0.22f, cx + lettersW * 0.46f, sy - lh * 0.06f)
        // The measure reads the path as built here; later edits to swoosh are not seen.
        swooshMeasure.setPath(swoosh, false)
    }

    /** Deterministic hash jitter in 0..1 (no Random; identical every frame). */
    private fun rnd(i: Int, salt: Int): Float {
        // Int overflow only wraps; masking keeps 15 non-negative bits. E.g. i=0, salt=3: 314187
        // xor 3 = 314184, low bits 19272, result ≈ 0.588.
        val h = (i * 7919 + salt * 104729) xor (i * 31 + salt)
        return ((h and 0x7fff).toFloat()) / 32767f
    }
}
