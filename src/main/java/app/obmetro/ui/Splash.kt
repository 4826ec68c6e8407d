/*
 * Plays the branded splash as one clock-driven Canvas drawing. AnimatedSplash advances a
 * millisecond clock on each frame and ends the phase once, either when the clock reaches the
 * timeline total or when the user taps. drawWithCache builds a SplashCache of sizes, positions and
 * measured text, and rebuilds it only when its inputs change. Each frame, drawSplash asks
 * SplashTimeline for every layer's progress at the current time, and paints the layers back to
 * front: sky, clouds, glyphs, shadow and owl, bubbles, sparkles, hearts, word, swoosh and slogan.
 */
package app.obmetro.ui

import android.content.Context
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import app.obmetro.R
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin

/* The branded opening: the owl rises to the centre with squash, hop and
 * sway, glyphs drift up, bubbles and sparkles pop around it, the word ObmeTro
 * drops in letter by letter, the swoosh strokes in, and the slogan closes the
 * lockup. Drawn entirely on a Canvas; reduced motion shows the finished
 * lockup with a short fade. */

private const val WORD = "ObmeTro"
/**
 * Drifting glyph i uses the layout at i modulo the number of glyph layouts in the cache, so the
 * DRIFTS drifts cycle through them.
 */
private const val GLYPHS = "ABC123+★"
/**
 * Sets how many glyphs drift up. Any per-drift arrays in SplashCache that are indexed by drift
 * number must hold at least this many entries.
 */
internal const val DRIFTS = 12
internal const val SPLASH_SLOGAN = "Öğrenmek Artık Bir Macera"

internal val SplashBase = Color(0xFFF5F9FF)
internal val SkyTop = Color(0xFFCFE6FF)
internal val SkyMid = Color(0xFFE8F3FF)
internal val SkyLow = Color(0xFFFFF4E0)
internal val Sun = Color(0xFFFFE082)
private val Cloud = Color(0xFFFFFFFF)
private val SloganInk = Color(0xFF34507A)
private val Pink = Color(0xFFFF8FB3)
private val Mint = Color(0xFF5ED3A4)
private val Lilac = Color(0xFFB39DFF)
/**
 * Layers pick a colour by index modulo this array's size: bubble 6 and bubble 0 share TrustBlue.
 */
private val BubbleColors = arrayOf(TrustBlue, SunnyYellow, EnergyOrange, Mint, Pink, Lilac)

/** Nunito Black and Bold. */
internal val SplashFont = FontFamily(
    Font(R.font.nunito_black, FontWeight.Black),
    Font(R.font.nunito_bold, FontWeight.Bold),
)

/**
 * The animator duration scale defaults to 1 when the setting is absent, so only an explicit 0
 * selects the reduced splash.
 */
internal fun motionReduced(ctx: Context) =
    Settings.Global.getFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f

/** Fires [onFinished] exactly once when the phase ends or is tapped. */
@Composable
fun AnimatedSplash(
    onFinished: () -> Unit,
    reduced: Boolean = motionReduced(LocalContext.current),
) {
    // The latest callback is read at finish time, so a new onFinished passed on recomposition is
    // used without restarting the effect.
    val finish = rememberUpdatedState(onFinished)
    val clockMs = remember { mutableFloatStateOf(0f) }
    // A remembered one-element array, not state: flipping it must not trigger recomposition, yet
    // it survives recomposition so the guard holds.
    val ended = remember { booleanArrayOf(false) }
    val endPhase = {
        if (!ended[0]) {
            // The flag is set before the callback runs, so a tap arriving during or after the
            // clock's own end does not call onFinished again.
            ended[0] = true
            finish.value.invoke()
        }
    }
    // Frame-clock driven: one continuous timeline.
    LaunchedEffect(reduced) {
        // The effect restarts if reduced changes, but clockMs is not reset, so an already-finished
        // clock skips the loop and ends at once.
        val total = if (reduced) SplashTimeline.REDUCED_MS else SplashTimeline.TOTAL_MS
        // The first frame's timestamp becomes time zero, so the clock reads 0 on the first drawn
        // frame rather than counting time spent before it.
        var startNs = -1L
        while (clockMs.floatValue < total) {
            withFrameNanos { t ->
                if (startNs < 0) startNs = t
                // Clamping to total makes the loop condition exact: the last frame lands on total
                // and the loop exits. At 16 ms frames with total 3000, the clock reads 0, 16, 32 …
                // up to 3000.
                clockMs.floatValue = minOf(total, (t - startNs) / 1_000_000f)
            }
        }
        endPhase()
    }

    // Measured text layouts are built inside SplashCache, so the measurer must be remembered for
    // the cache to reuse it.
    val measurer = rememberTextMeasurer()
    val owl = ImageBitmap.imageResource(R.drawable.owl_happy)

    val sem = "ObmeTro: gülümseyen baykuş maskotu. $SPLASH_SLOGAN"
    Box(
        Modifier
            .fillMaxSize()
            .semantics { contentDescription = sem }
            .clickable(interactionSource = null, indication = null, onClickLabel = "Açılışı geç") { endPhase() }
            .drawWithCache {
                // Measuring and placing happen once per cache build rather than every frame.
                val c = SplashCache(this, size, measurer, owl)
                // clockMs is read only in the draw phase, so each frame invalidates drawing alone
                // and the composable does not recompose.
                onDrawBehind { drawSplash(c, clockMs.floatValue, reduced) }
            },
    )
}

/**
 * Paints one frame at clock time clockMs, layer by layer, with every layer's progress and alpha
 * taken from SplashTimeline and every size taken from the cache c. In reduced mode, time is pinned
 * to the end of the timeline, so each layer is drawn in its finished pose. The global alpha ga
 * then fades the whole lockup in along the short reduced clock.
 */
private fun DrawScope.drawSplash(c: SplashCache, clockMs: Float, reduced: Boolean) {
    // Reduced motion: the finished lockup, faded by the short reduced clock.
    val ms = if (reduced) SplashTimeline.TOTAL_MS else clockMs
    val ga = if (reduced) SplashTimeline.reducedAlpha(clockMs) else 1f

    drawRect(SplashBase)
    drawRect(c.sky, alpha = SplashTimeline.sky(ms) * ga)
    drawCircle(c.glow, radius = c.owlW * .95f, center = Offset(c.cx, c.owlCy),
        alpha = SplashTimeline.glow(ms) * ga)

    // ── Clouds drifting across the sky ──
    val clouds = SplashTimeline.clouds(ms) * ga
    if (clouds > 0f) {
        for (i in c.cloudY.indices) {
            val span = c.w * 1.4f
            // Positions wrap modulo 1.4 widths and shift left by 0.2 widths, so clouds leave past
            // the right edge and re-enter from off the left. Example with w=1000:
            // (500+1000)%1400−200 gives −100.
            val x = ((c.cloudX[i] * c.w + c.cloudV[i] * ms * c.u) % span) - c.w * .2f
            drawCloud(x, c.cloudY[i] * c.h, c.owlW * .32f * c.cloudS[i], .92f * clouds)
        }
    }

    // ── Glyphs drifting up from the bottom ──
    if (!reduced) {
        for (i in 0 until DRIFTS) {
            val p = SplashTimeline.drift(ms, i)
            // A drift is drawn only while strictly inside its 0..1 life, so glyphs not yet
            // launched or already finished cost nothing.
            if (p <= 0f || p >= 1f) continue
            val layout = c.glyphs[i % c.glyphs.size]
            val col = BubbleColors[i % BubbleColors.size]
            val x = c.driftX[i] + sin(p * 6f + i) * c.owlW * .05f
            // Height runs from just below the bottom (1.02 h) at p=0 up to 0.07 h at p=1.
            val y = c.h * (1.02f - p * .95f)
            // Alpha follows a half sine: it is 0 at both ends and peaks at 0.38 at mid-life.
            val a = sin(p * PI.toFloat()) * .38f
            // Tilt sweeps from −45° to +45° over the drift's life, and odd drifts sweep the other
            // way.
            val tilt = (90f * p - 45f) * (if (i % 2 == 0) 1f else -1f)
            translate(left = x, top = y) {
                rotate(tilt, pivot = Offset.Zero) {
                    scale(c.driftS[i], c.driftS[i], pivot = Offset.Zero) {
                        drawText(layout, col, Offset(-layout.size.width / 2f, -layout.size.height / 2f), a)
                    }
                }
            }
        }
    }

    // ── Landing shadow, grounding the owl beneath him ──
    val rise = SplashTimeline.owlRise(ms)
    val owlA = SplashTimeline.owlAlpha(ms) * ga
    // At rise 0 the owl sits 30% of the height below its resting place, and at rise 1 it rests on
    // owlBaseY.
    val dropOffset = (1f - rise) * c.h * .30f

    // ── The owl: rise, hop, squash and sway ──
    val hopOffset = SplashTimeline.hop(ms) * c.owlH * .14f
    // Squash widens and flattens together, keeping the owl's area roughly steady. For example,
    // squash 0.1 gives 1.1 × 0.9 before breathing is added.
    val squash = SplashTimeline.squash(ms)
    val stretchX = 1f + squash
    val stretchY = 1f - squash + SplashTimeline.breathe(ms)
    val spawnScale = .62f + .38f * rise
    // The shadow narrows by up to 35% at the top of a hop. rise is clamped here only, so the
    // shadow never scales past full width even if rise leaves 0..1.
    val shadowScale = (1f - SplashTimeline.hop(ms) * .35f) * rise.coerceIn(0f, 1f)
    if (owlA > 0f) {
        drawOval(
            color = c.shadow,
            topLeft = Offset(c.cx - c.owlW * .32f * shadowScale, c.owlBaseY - c.owlW * .02f),
            size = Size(c.owlW * .64f * shadowScale, c.owlW * .07f),
            alpha = owlA,
        )
    }
    if (owlA > 0f) translate(top = -(dropOffset + hopOffset)) {
        // Sway and scale pivot on the owl's feet at owlBaseY, so squash and tilt keep him planted
        // rather than sliding.
        rotate(degrees = SplashTimeline.sway(ms), pivot = Offset(c.cx, c.owlBaseY)) {
            scale(stretchX * spawnScale, stretchY * spawnScale, pivot = Offset(c.cx, c.owlBaseY)) {
                drawImage(
                    c.owl, srcOffset = IntOffset.Zero, srcSize = c.owlSrc,
                    dstOffset = IntOffset((c.cx - c.owlW / 2f).roundToInt(), (c.owlBaseY - c.owlH).roundToInt()),
                    dstSize = IntSize(c.owlW.roundToInt(), c.owlH.roundToInt()),
                    alpha = owlA, filterQuality = FilterQuality.High,
                )
            }
        }
    }

    // ── Bubbles popping around the owl ──
    for (i in 0 until SplashTimeline.BUBBLES) {
        val b = SplashTimeline.bubble(ms, i)
        if (b <= 0f) continue
        // Radius grows with b unclamped, while alpha below is capped at 1, so a pop past 1 swells
        // the bubble without over-brightening it.
        val r = c.bubbleR[i] * b
        val y = c.bubbleY[i] + (if (reduced) 0f else sin(ms * .003f + i * 1.3f) * c.owlW * .012f)
        val col = BubbleColors[i % BubbleColors.size]
        val a = b.coerceAtMost(1f) * ga
        drawCircle(col, radius = r, center = Offset(c.bubbleX[i], y), alpha = a * .78f)
        // A small white highlight is offset up and to the left of each bubble's centre.
        drawCircle(
            Color.White, radius = r * .28f,
            center = Offset(c.bubbleX[i] - r * .32f, y - r * .34f), alpha = a * .85f,
        )
    }

    // ── Tiny SunnyYellow sparkles twinkling around him ──
    for (i in 0 until SplashTimeline.SPARKLES) {
        // In reduced mode, sparkles hold a steady 0.8 instead of twinkling.
        val sref = if (reduced) .8f else SplashTimeline.sparkle(ms, i)
        if (sref <= 0f) continue
        translate(left = c.sparkX[i], top = c.sparkY[i]) {
            rotate(degrees = ms * .05f + i * 30f, pivot = Offset.Zero) {
                // Size eases between 60% and 100% of each sparkle's own scale as its strength goes
                // from 0 to 1.
                scale(c.sparkS[i] * (.6f + .4f * sref), c.sparkS[i] * (.6f + .4f * sref), pivot = Offset.Zero) {
                    drawPath(c.sparkle, SunnyYellow, alpha = sref * ga)
                }
            }
        }
    }

    // ── Little hearts rising beside the owl ──
    if (!reduced) for (i in 0 until 2) {
        val p = SplashTimeline.heart(ms, i)
        if (p <= 0f || p >= 1f) continue
        // Heart 0 rises on the owl's left and heart 1 on his right. Each drifts outward from 0.3
        // to 0.38 owl widths and wobbles sideways.
        val x = c.cx + c.owlW * (if (i == 0) -1f else 1f) * (.3f + .08f * p) + sin(p * 8f) * c.owlW * .02f
        val y = c.owlCy - c.owlH * (.3f + .45f * p)
        val s = c.owlW * .05f * (.7f + .3f * p)
        translate(left = x, top = y) {
            scale(s, s, pivot = Offset.Zero) {
                drawPath(c.heart, Pink, alpha = sin(p * PI.toFloat()))
            }
        }
    }

    // ── ObmeTro — each letter drops in; "Obm" in TrustBlue, "eTro" in EnergyOrange ──
    run {
        // The word is centred using the total width of all letters, measured once in the cache.
        var x = c.cx - c.lettersW / 2f
        for (i in c.letters.indices) {
        val layout = c.letters[i]
        val letterIn = SplashTimeline.letter(ms, i)
        val la = SplashTimeline.letterAlpha(ms, i) * ga
        if (la > 0f) {
            // Each letter falls 30 units into place while growing from half size, pivoting on its
            // bottom centre so it lands on the baseline.
            val drop = (1f - letterIn) * 30f * c.u
            val s = .5f + .5f * letterIn
            translate(left = x, top = c.textY + drop) {
                scale(s, s, pivot = Offset(layout.size.width / 2f, layout.size.height.toFloat())) {
                    // Indices 0..2 are "Obm", 3..6 are "eTro".
                    drawText(layout, if (i < 3) TrustBlue else EnergyOrange, Offset.Zero, la)
                }
            }
        }
            // The cursor advances even for letters still hidden, so every letter keeps its final
            // position from the start.
            x += layout.size.width
        }
    }

    // ── Swoosh stroking in beneath the word ──
    val swoosh = SplashTimeline.swoosh(ms)
    if (swoosh > 0f) {
        // Scratch path reused every frame.
        c.swooshPart.reset()
        // Extracts the first swoosh fraction of the swoosh's length, starting with a move-to.
        // Without the reset above, segments would pile up across frames.
        c.swooshMeasure.getSegment(0f, c.swooshMeasure.length * swoosh, c.swooshPart, true)
        drawPath(c.swooshPart, SunnyYellow, style = c.swooshStroke, alpha = ga)
    }

    // ── Slogan closes the lockup ──
    val sloganA = SplashTimeline.slogan(ms) * ga
    if (sloganA > 0f) {
        val sl = c.slogan
        drawText(
            sl,
            color = SloganInk,
            topLeft = Offset(c.cx - sl.size.width / 2f, c.textY + c.letters[0].size.height * 1.18f + (1f - sloganA) * 12f * c.u),
            alpha = sloganA,
        )
    }
}

/** A soft puffball cloud as one rounded silhouette. */
private fun DrawScope.drawCloud(x: Float, y: Float, s: Float, alpha: Float) {
    // Three overlapping circles form the puffs, and the rounded rectangle beneath flattens their
    // base into one outline. Every part scales with s around the point (x, y).
    drawCircle(Cloud, radius = s * .55f, center = Offset(x - s * .55f, y + s * .12f), alpha = alpha)
    drawCircle(Cloud, radius = s * .75f, center = Offset(x, y - s * .1f), alpha = alpha)
    drawCircle(Cloud, radius = s * .5f, center = Offset(x + s * .6f, y + s * .15f), alpha = alpha)
    drawRoundRect(
        Cloud, topLeft = Offset(x - s * 1.05f, y + s * .05f), size = Size(s * 2.1f, s * .6f),
        cornerRadius = CornerRadius(s * .3f), alpha = alpha,
    )
}
