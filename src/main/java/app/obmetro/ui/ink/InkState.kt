package app.obmetro.ui.ink

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.sqrt

// ─── Strokes + undo/redo ──────────────────────────────────────────────────
//
// Erasing removes *several* whole strokes in one gesture, so every
// destructive action pushes exactly one [Cmd]; undo/redo play that op
// backward or forward precisely.
class InkState {
    val strokes = mutableStateListOf<InkStroke>()

    /** Active tool (PEN/HIGHLIGHTER draw, ERASER erases by whole stroke). */
    var tool by mutableStateOf(InkTool.PEN)

    /** Active pen color. */
    var color by mutableLongStateOf(COLORS[0])

    /** Active pen width. */
    var width by mutableFloatStateOf(WIDTHS[1])

    private sealed interface Cmd
    private class Add(val stroke: InkStroke) : Cmd
    private class Remove(val items: MutableList<Pair<Int, InkStroke>>) : Cmd
    private class Clear(val old: List<InkStroke>) : Cmd

    private val undoStack = mutableStateListOf<Cmd>()
    private val redoStack = mutableStateListOf<Cmd>()

    val canUndo: Boolean get() = undoStack.isNotEmpty()
    val canRedo: Boolean get() = redoStack.isNotEmpty()

    fun add(stroke: InkStroke) {
        if (stroke.points.isEmpty() || stroke.tool == InkTool.ERASER) return
        strokes.add(stroke)
        push(Add(stroke))
    }

    /**
     * Erase every stroke within [radius] of the point ([x], [y]); y values
     * are scaled by [aspect]. [merge] folds this removal into the previous
     * command when that is a removal too, so one drag = one undo step.
     * Returns whether anything was erased.
     */
    fun eraseAt(
        x: Float, y: Float,
        radius: Float = ERASER_RADIUS,
        aspect: Float = 1f,
        merge: Boolean = false,
    ): Boolean {
        val removed = ArrayList<Pair<Int, InkStroke>>()
        // Walking from the end keeps the indices of strokes not yet visited valid while removing,
        // so removed holds indices in descending order, each valid at its removal time.
        for (i in strokes.indices.reversed()) {
            if (hits(strokes[i], x, y, radius, aspect)) {
                removed.add(i to strokes.removeAt(i))
            }
        }
        if (removed.isEmpty()) return false
        val top = undoStack.lastOrNull()
        // Merged items go after the earlier ones, so undo's reversed replay restores the later
        // removal first, then the earlier one.
        if (merge && top is Remove) {
            top.items.addAll(removed)
            // push is bypassed here, so the redo stack is cleared by hand.
            redoStack.clear()
        } else {
            push(Remove(removed))
        }
        return true
    }

    fun clear() {
        if (strokes.isEmpty()) return
        val old = strokes.toList()
        strokes.clear()
        push(Clear(old))
    }

    fun undo() {
        val c = undoStack.removeLastOrNull() ?: return
        when (c) {
            is Add -> strokes.removeAt(strokes.lastIndexOf(c.stroke))
            is Remove -> c.items.asReversed()
                .forEach { (i, s) -> strokes.add(i, s) }
            is Clear -> strokes.addAll(c.old)
        }
        redoStack.add(c)
    }

    fun redo() {
        val c = redoStack.removeLastOrNull() ?: return
        when (c) {
            is Add -> strokes.add(c.stroke)
            is Remove -> c.items.forEach { (i, _) -> strokes.removeAt(i) }
            is Clear -> strokes.clear()
        }
        undoStack.add(c)
    }

    /** Current ink. */
    fun snapshot(): List<InkStroke> = strokes.toList()

    /** Replace all ink and reset the stacks. */
    fun restore(list: List<InkStroke>) {
        strokes.clear()
        strokes.addAll(list)
        // Old commands refer to the previous ink and would corrupt the restored list.
        undoStack.clear()
        redoStack.clear()
    }

    private fun push(c: Cmd) {
        undoStack.add(c)
        redoStack.clear()
    }

    companion object {
        val COLORS = listOf<Long>(
            0xFF111827, 0xFF1E88E5, 0xFFDC2626, 0xFF16A34A, 0xFFF57C00,
        )
        /**
         * Index-aligned with COLORS.
         */
        val COLOR_NAMES = listOf("Siyah", "Mavi", "Kırmızı", "Yeşil", "Turuncu")

        /** Stroke widths S/M/L. */
        val WIDTHS = listOf(0.004f, 0.008f, 0.016f)

        /** Default eraser radius. */
        const val ERASER_RADIUS = 0.015f

        /** Hit-test width factor for highlighter strokes. */
        const val HIGHLIGHTER_SCALE = 3f

        fun hits(
            s: InkStroke,
            x: Float, y: Float,
            radius: Float,
            aspect: Float = 1f,
        ): Boolean {
            // Pen width 0.008 gives half 0.006, so with the default radius a hit is within 0.021.
            val half = s.width / 2f * (if (s.tool == InkTool.HIGHLIGHTER) HIGHLIGHTER_SCALE else 1.5f)
            val r = radius + half
            val pts = s.points
            // A one-point stroke has zero length, so dist falls back to plain point distance.
            if (pts.size == 1) return dist(x, y, pts[0].x, pts[0].y, pts[0].x, pts[0].y, aspect) <= r
            for (i in 1 until pts.size) {
                if (dist(x, y, pts[i - 1].x, pts[i - 1].y, pts[i].x, pts[i].y, aspect) <= r) return true
            }
            return false
        }

        /**
         * Distance from point ([px], [py]) to the segment ([ax], [ay0])-([bx], [by0]),
         * with all y values scaled by [aspect].
         */
        private fun dist(
            px: Float, py: Float,
            ax: Float, ay0: Float,
            bx: Float, by0: Float,
            aspect: Float,
        ): Float {
            val qy = py * aspect
            val ay = ay0 * aspect
            val by = by0 * aspect
            val dx = bx - ax
            val dy = by - ay
            val len = dx * dx + dy * dy
            // t is the projection onto the segment, clamped so points past either end measure to
            // that end.
            val t = if (len == 0f) 0f else (((px - ax) * dx + (qy - ay) * dy) / len).coerceIn(0f, 1f)
            val ex = t * dx + ax - px
            val ey = t * dy + ay - qy
            return sqrt(ex * ex + ey * ey)
        }
    }
}
