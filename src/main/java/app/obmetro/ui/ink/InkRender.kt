package app.obmetro.ui.ink

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.atan2
import kotlin.math.sqrt

/** Turns ink strokes into Compose paths and draws them; without a cache
 *  every call rebuilds the paths. */
object InkRender {
    /** Alpha applied to the base color of HIGHLIGHTER strokes. */
    const val HIGHLIGHTER_ALPHA = 0.35f

    /** Draws [strokes] into [scope] (coordinates normalized 0..1, scaled
     *  by [size]). [cache], when given, must be cleared by the caller
     *  whenever [size] changes — entries are keyed by stroke and hold
     *  geometry built for one [size]. */
    fun draw(
        scope: DrawScope,
        strokes: List<InkStroke>,
        size: Size,
        cache: MutableMap<InkStroke, Path>? = null,
    ) {
        // A zero or negative canvas yields nothing to draw, so the loop is skipped.
        if (size.width <= 0f || size.height <= 0f) return
        for (s in strokes) {
            // Eraser strokes are never painted. Empty strokes are skipped because path building
            // reads pts[0].
            if (s.points.isEmpty() || s.tool == InkTool.ERASER) continue
            val path = cache?.getOrPut(s) { this.path(s, size) } ?: this.path(s, size)
            // A highlighter is a translucent stroked center line three times the width. Other
            // tools are filled outlines.
            if (s.tool == InkTool.HIGHLIGHTER) {
                scope.drawPath(
                    path, Color(s.color).copy(alpha = HIGHLIGHTER_ALPHA),
                    style = Stroke(
                        width = s.width * size.width * InkState.HIGHLIGHTER_SCALE,
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                    ),
                )
            } else {
                // Default fill style, because outline builds a closed shape.
                scope.drawPath(path, Color(s.color))
            }
        }
    }

    /**
     * Flattens strokes into a [Bitmap] of [w] x [h] pixels by running
     * [draw] against the bitmap's own canvas. The background stays
     * transparent (ARGB_8888).
     */
    fun toBitmap(strokes: List<InkStroke>, w: Int, h: Int): Bitmap {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val size = Size(w.toFloat(), h.toFloat())
        val scope = CanvasDrawScope()
        // Density 1 keeps drawing units equal to bitmap pixels.
        val density = Density(1f)
        val direction = LayoutDirection.Ltr
        val canvas = Canvas(bmp.asImageBitmap())
        scope.draw(density, direction, canvas, size) {
            draw(this, strokes, size)
        }
        return bmp
    }

    fun path(s: InkStroke, size: Size): Path {
        val pts = s.points.map { Offset(it.x * size.width, it.y * size.height) }
        return if (s.tool == InkTool.HIGHLIGHTER) centerPath(pts) else outline(s, pts, size.width)
    }

    private fun midpoint(a: Offset, b: Offset) = Offset((a.x + b.x) / 2, (a.y + b.y) / 2)

    /** Quadratic smoothing through successive midpoints, ending with a
     *  line to the last point. */
    private fun smooth(path: Path, pts: List<Offset>) {
        // With two points the loop does not run, leaving a straight line.
        for (i in 1 until pts.size - 1) {
            val m = midpoint(pts[i], pts[i + 1])
            path.quadraticTo(pts[i].x, pts[i].y, m.x, m.y)
        }
        path.lineTo(pts.last().x, pts.last().y)
    }

    private fun centerPath(pts: List<Offset>) = Path().apply {
        moveTo(pts[0].x, pts[0].y)
        // A single sample becomes a zero-length line, which the round cap draws as a dot.
        if (pts.size == 1) lineTo(pts[0].x, pts[0].y) else smooth(this, pts)
    }

    /** Filled-outline path: the smoothed center line offset left/right
     *  by a pressure-scaled half-width at each sample; rounded ends come
     *  from arc caps around the first/last samples. */
    private fun outline(s: InkStroke, pts: List<Offset>, w: Float): Path {
        // Radius is half the width scaled by canvas width, times 0.5 at pressure 0 up to 1.5 at
        // pressure 1. Width 0.01 on a 1000 px canvas at pressure 0.5 gives 5 px.
        val radii = s.points.map { s.width * w / 2f * (it.p.coerceIn(0f, 1f) + 0.5f) }
        return Path().apply {
            if (pts.size == 1) {
                addOval(Rect(pts[0], radii[0]))
                return@apply
            }
            // Normals come from the chord across the neighbouring samples.
            val left = ArrayList<Offset>(pts.size)
            val right = ArrayList<Offset>(pts.size)
            // The starting normal (0, -1) is used when every sample coincides.
            var lx = 0f; var ly = -1f // running normal (a zero-length chord keeps the previous one)
            for (i in pts.indices) {
                // End samples use a one-sided chord.
                val a = pts[maxOf(i - 1, 0)]
                val b = pts[minOf(i + 1, pts.lastIndex)]
                val dx = b.x - a.x; val dy = b.y - a.y
                val len = sqrt(dx * dx + dy * dy)
                if (len > 0f) { lx = -dy / len; ly = dx / len }
                left += Offset(pts[i].x + radii[i] * lx, pts[i].y + radii[i] * ly)
                right += Offset(pts[i].x - radii[i] * lx, pts[i].y - radii[i] * ly)
            }
            moveTo(left[0].x, left[0].y)
            smooth(this, left)
            // The arc runs from the last left point around to the last right point, joining the
            // two sides.
            cap(this, pts.last(), left.last(), radii.last())
            // Reversing lets the right side trace back toward the start.
            right.reverse()
            smooth(this, right)
            cap(this, pts.first(), right.last(), radii.first())
            close()
        }
    }

    /** Adds a half-circle arc of radius [r] around [c], starting at the
     *  angle of [from] and sweeping -180 degrees. */
    private fun cap(path: Path, c: Offset, from: Offset, r: Float) {
        // atan2 returns radians, while arcTo takes degrees.
        val start = Math.toDegrees(atan2(from.y - c.y, from.x - c.x).toDouble()).toFloat()
        // Passing false makes the arc continue from the current point instead of starting a new
        // contour.
        path.arcTo(Rect(c, r), start, -180f, false)
    }
}
