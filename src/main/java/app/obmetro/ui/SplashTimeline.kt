package app.obmetro.ui

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Pure timing logic of the 2.8 s intro. Every function maps elapsed ms to a 0..1
 * progress (or signed jitter) — no Compose imports, so the whole choreography is
 * unit-testable without a render pipeline.
 */
object SplashTimeline {
    const val TOTAL_MS = 2800f            // intro length
    const val REDUCED_MS = 450f           // reduced-motion intro length
    const val BUBBLES = 9                 // upper-front bubble ring
    const val LETTERS = 7                 // letters of "ObmeTro"
    const val SPARKLES = 6                // sparkles around the owl's rect
    private const val PI_F = PI.toFloat()

    /** Clamp of (ms - start) / (end - start). */
    fun seg(ms: Float, start: Float, end: Float): Float = ((ms - start) / (end - start)).coerceIn(0f, 1f)

    /**
     * Smoothstep: 0→0, 0.5→0.5, 1→1, flat at both ends; expects input already in 0..1.
     */
    fun smooth(x: Float): Float = x * x * (3f - 2f * x)

    /** Slight overshoot spring, fully settled by x ≈ 1. */
    fun spring(x: Float): Float {
        // The clamps snap the ends exactly; raw x=1 would give about 1.003. Peak overshoot is
        // about 1.18 near x≈0.31.
        if (x >= 1f) return 1f
        if (x <= 0f) return 0f
        return 1f - exp(-5.5f * x) * cos(10f * x)
    }

    /** Sky, fading up (0..400 ms). */
    fun sky(ms: Float): Float = smooth(seg(ms, 0f, 400f))

    /** Drifting cloud opacity (100..650 ms). */
    fun clouds(ms: Float): Float = smooth(seg(ms, 100f, 650f))

    /** Sun-glow behind the owl, growing in (200..800 ms). */
    fun glow(ms: Float): Float = smooth(seg(ms, 200f, 800f))

    /** Owl fade-in, paired with the rise below. */
    fun owlAlpha(ms: Float): Float = smooth(seg(ms, 250f, 520f))

    /** Bottom rise to rest (250..1050 ms), spring. */
    fun owlRise(ms: Float): Float = spring(seg(ms, 250f, 1050f))

    /** Landing squash & stretch: two damped beats (820..1240 and 1880..2300 ms), clamped. */
    fun squash(ms: Float): Float = max(-0.12f, min(0.12f, wobble(ms, 820f) + wobble(ms, 1880f)))

    /**
     * 1.5 sine periods over 420 ms, decaying; the two beats never overlap and stay under 0.11, so
     * the ±0.12 clamp only guards future edits.
     */
    private fun wobble(ms: Float, start: Float): Float {
        val x = seg(ms, start, start + 420f)
        if (x <= 0f || x >= 1f) return 0f
        return exp(-4f * x) * 0.11f * sin(3f * PI_F * x)
    }

    /** Small hop (1500..1880 ms). */
    fun hop(ms: Float): Float {
        val x = seg(ms, 1500f, 1880f)
        // Exactly 0 outside the window, so the owl rests at zero offset.
        if (x <= 0f || x >= 1f) return 0f
        return sin(PI_F * x)
    }

    /** Gentle horizontal sway (fades in over 1000..1300 ms, out over 2500..2800 ms). */
    fun sway(ms: Float): Float = sin(0.0045f * ms) * 3.5f * (seg(ms, 1000f, 1300f) * (1f - seg(ms, 2500f, 2800f)))

    /** Breathing scale (fades in over 1000..1200 ms). */
    fun breathe(ms: Float): Float = sin(0.006f * ms) * 0.015f * seg(ms, 1000f, 1200f)

    /** Bubble [i] pop spring (560..1060 ms + 75 ms per index). */
    fun bubble(ms: Float, i: Int): Float = spring(seg(ms, 560f + 75f * i, 1060f + 75f * i))

    /** Sparkle [i] twinkle (≥ 900 ms + 140 ms per index): pulses every 900 ms. */
    fun sparkle(ms: Float, i: Int): Float {
        val start = 900f + 140f * i
        if (ms < start) return 0f
        // Each 900 ms cycle runs 0→1→0; the first 200 ms ramp the amplitude in. Sparkle 5 starts
        // at 1600 ms.
        val cycle = ((ms - start) % 900f) / 900f
        return sin(PI_F * cycle) * seg(ms, start, start + 200f)
    }

    /** Drift particle [i] progress. */
    fun drift(ms: Float, i: Int): Float = seg(ms, 200f + 120f * i, 2600f + 20f * i)

    /** Heart [i] rise progress. */
    fun heart(ms: Float, i: Int): Float = seg(ms, 1650f + 220f * i, 2650f + 120f * i)

    /** ObmeTro letter [i] spring drop (1100..1550 ms + 80 ms per index). */
    fun letter(ms: Float, i: Int): Float = spring(seg(ms, 1100f + 80f * i, 1550f + 80f * i))

    /** Letter [i] fade (1100..1250 ms + 80 ms per index). */
    fun letterAlpha(ms: Float, i: Int): Float = seg(ms, 1100f + 80f * i, 1250f + 80f * i)

    /** Accent swoosh draw (1650..2050 ms). */
    fun swoosh(ms: Float): Float = smooth(seg(ms, 1650f, 2050f))

    /** Slogan fade-in (1900..2350 ms). */
    fun slogan(ms: Float): Float = smooth(seg(ms, 1900f, 2350f))

    /** Reduced-motion fade-in (0..250 ms). */
    fun reducedAlpha(ms: Float): Float = smooth(seg(ms, 0f, 250f))
}
