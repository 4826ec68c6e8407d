/*
 * Turns pointer input into strokes kept in an InkState, draws them, and supplies a toolbar that
 * edits that state's tool, color, width and history. InkSurface's pointer loop collects normalized
 * points for the stroke being drawn into a shared list, or calls eraseAt during an erasing
 * gesture, and hands the finished stroke to state.add when the pointer lifts. The Canvas draws
 * committed strokes through InkRender with a Path cache keyed by stroke identity, then draws the
 * live stroke on top without the cache. A motion event spy records the button state of each raw
 * event so the pointer loop can read it at touch-down.
 */
package app.obmetro.ui.ink

import android.view.MotionEvent

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.BorderColor
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.IconToggleButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.changedToDownIgnoreConsumed
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.motionEventSpy
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import app.obmetro.ui.accent
import app.obmetro.ui.ink
import app.obmetro.ui.pastelSky

import java.util.Collections
import java.util.IdentityHashMap

import kotlin.math.abs

/**
 * If any of these bits is set in the last recorded button state, a stylus touch-down becomes an
 * erasing gesture.
 */
private const val BARREL_BUTTONS = MotionEvent.BUTTON_STYLUS_PRIMARY or
    MotionEvent.BUTTON_STYLUS_SECONDARY or
    MotionEvent.BUTTON_SECONDARY

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun InkSurface(
    state: InkState,
    modifier: Modifier = Modifier,
    stylusOnly: Boolean = true,
    readOnly: Boolean = false,
    background: @Composable () -> Unit = {},
) {
    // The live stroke is created with this same list, so the Canvas can redraw it as points
    // arrive; it is copied with toList before it is committed.
    val active = remember { mutableStateListOf<InkPoint>() }
    // Non-null only during a drawing gesture, never while erasing.
    var current by remember { mutableStateOf<InkStroke?>(null) }
    // Çizgi başına çizim önbelleği; çizginin kimliğine göre anahtarlanır.
    val cache = remember { IdentityHashMap<InkStroke, Path>() }
    // A one-element array is used instead of Compose state, so updating it inside the draw block
    // is not observed as a state change.
    val cacheSize = remember { arrayOf(Size.Zero) }
    // Kalem düğmelerinin durumu motionEventSpy ile yakalanır.
    val buttons = remember { intArrayOf(0) }

    // Salt-okunur modda giriş işlenmez.
    val input = if (readOnly) Modifier else Modifier
        .motionEventSpy { buttons[0] = it.buttonState }
        .pointerInput(state, stylusOnly) {
            // The loop restarts whenever state or stylusOnly changes, because both are keys of
            // pointerInput. The flag erased records whether this gesture has already removed
            // something.
            awaitPointerEventScope {
                var drawing = false
                var erasing = false
                var erased = false
                while (true) {
                    val ev = awaitPointerEvent()
                    // Only the first accepted pointer is followed; in stylus-only mode, finger
                    // changes are filtered out here.
                    val ch = ev.changes.firstOrNull { it.type.accepts(stylusOnly) }
                    val w = size.width.toFloat()
                    val h = size.height.toFloat()
                    // A zero width or height would break the division used for normalization
                    // below.
                    if (ch == null || w <= 0f || h <= 0f) continue
                    val pen = ch.type == PointerType.Stylus || ch.type == PointerType.Eraser

                    if (ch.changedToDownIgnoreConsumed()) {
                        // Kalemin silgi ucu, arka düğmesi veya seçili silgi
                        // aracı dokunulan yeri siler; seçili araç değişmez.
                        val barrelErase = ch.type == PointerType.Stylus &&
                            buttons[0] and BARREL_BUTTONS != 0
                        // The selected tool is only read here, so a barrel-button erase leaves
                        // state.tool unchanged.
                        erasing = ch.type == PointerType.Eraser ||
                            state.tool == InkTool.ERASER || barrelErase
                        drawing = !erasing
                        erased = false
                        // Cleared before the new stroke is created so that it starts with no
                        // points.
                        active.clear()
                        current = if (drawing) {
                            InkStroke(state.tool, state.color, state.width, active)
                        } else {
                            null
                        }
                    }

                    // Moves that are not preceded by a down are neither recorded nor consumed.
                    if (drawing || erasing) {
                        // Basınç yalnız kalemde okunur; parmakta sabit 0.5.
                        val p = if (pen) ch.pressure.coerceIn(0f, 1f) else .5f
                        // Historical samples are batched between frames; including them keeps the
                        // shape of fast strokes, and the current position comes last.
                        for (m in ch.historical.map { it.position } + ch.position) {
                            // Coordinates are stored as fractions of the surface, e.g. x = 540 on
                            // a 1080 px width gives 0.5; points outside the surface are clamped to
                            // its edge.
                            val x = (m.x / w).coerceIn(0f, 1f)
                            val y = (m.y / h).coerceIn(0f, 1f)
                            if (erasing) {
                                // The aspect passed is height over width, e.g. 1920 / 1080 ≈ 1.78.
                                // The merge flag is true once an earlier point in this gesture has
                                // erased something, and the OR keeps erased true after that.
                                erased = state.eraseAt(x, y, aspect = h / w, merge = erased) || erased
                            } else {
                                // A point is kept only if it moves at least 0.001 on some axis,
                                // which is about 1 px on a 1080 px wide surface.
                                val last = active.lastOrNull()
                                // Bir öncekine neredeyse denk noktalar atlanır.
                                if (last == null ||
                                    abs(last.x - x) >= 0.001f ||
                                    abs(last.y - y) >= 0.001f
                                ) {
                                    active.add(InkPoint(x, y, p))
                                }
                            }
                        }
                        // The gesture also ends when the pointer reports that it is no longer
                        // pressed, even if no up transition was seen.
                        if (ch.changedToUpIgnoreConsumed() || !ch.pressed) {
                            // The list is copied because active is cleared on the next line;
                            // committing the shared list itself would empty the stroke. Erasing
                            // gestures commit nothing, because current is null for them.
                            current?.let { state.add(it.copy(points = active.toList())) }
                            current = null
                            active.clear()
                            drawing = false
                            erasing = false
                        }
                        // Consumed only while a gesture is active.
                        ch.consume()
                    }
                }
            }
        }

    Box(modifier) {
        background()
        // The input modifier is attached only to the Canvas; in read-only mode it is a plain
        // Modifier, so the background still draws but takes no input.
        Canvas(Modifier.matchParentSize().then(input)) {
            // The size is compared on every draw pass.
            if (cacheSize[0] != size) {
                // Boyut değişince önbellek geçersiz olur.
                cache.clear()
                cacheSize[0] = size
            }
            // Silinmiş çizgilerin önbellek girdileri atılır; önbellek
            // sınırsız büyümez.
            if (cache.size > state.strokes.size + 32) {
                cache.keys.retainAll(
                    Collections.newSetFromMap(IdentityHashMap<InkStroke, Boolean>())
                        .apply { addAll(state.strokes) }
                )
            }
            // Committed strokes reuse cached Paths; the live stroke on the next line is drawn
            // without the cache because its point list changes on every move.
            InkRender.draw(this, state.strokes, size, cache)
            current?.let { InkRender.draw(this, listOf(it), size) }
        }
    }
}

/**
 * Every control writes straight into InkState, and each checked flag is found by comparing its
 * value with the current state.
 */
@Composable
fun InkToolbar(
    state: InkState,
    modifier: Modifier = Modifier,
    onFingerToggle: (() -> Unit)? = null,
    fingerEnabled: Boolean = false,
) {
    // Seçili düğme pastel zeminle ve vurgu rengiyle gösterilir.
    val toggleColors = IconButtonDefaults.iconToggleButtonColors(
        contentColor = ink,
        checkedContainerColor = pastelSky,
        checkedContentColor = accent,
    )
    Row(
        modifier.horizontalScroll(rememberScrollState()),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // onCheckedChange always assigns t, so tapping the selected tool again keeps it selected
        // instead of turning it off.
        @Composable
        fun tool(t: InkTool, icon: ImageVector, desc: String) {
            IconToggleButton(
                checked = state.tool == t,
                onCheckedChange = { state.tool = t },
                colors = toggleColors
            ) {
                Icon(icon, contentDescription = desc)
            }
        }
        tool(InkTool.PEN, Icons.Filled.Create, "Kalem")
        tool(InkTool.HIGHLIGHTER, Icons.Filled.BorderColor, "Fosforlu kalem")
        tool(InkTool.ERASER, Icons.Filled.CleaningServices, "Silgi")

        // COLOR_NAMES is indexed in parallel with COLORS, so it needs at least as many entries.
        InkState.COLORS.forEachIndexed { i, c ->
            IconToggleButton(
                checked = state.color == c,
                // Renk seçilince silgiden kaleme dönülür.
                onCheckedChange = {
                    state.color = c
                    if (state.tool == InkTool.ERASER) state.tool = InkTool.PEN
                },
                colors = toggleColors,
                modifier = Modifier.semantics { contentDescription = "${InkState.COLOR_NAMES[i]} renk" }
            ) {
                Box(
                    Modifier
                        .size(24.dp)
                        .background(Color(c), CircleShape)
                        .border(1.dp, ink.copy(alpha = .3f), CircleShape)
                )
            }
        }
        // The three labels index into WIDTHS, which needs at least three entries; the preview dots
        // are 6, 11 and 16 dp.
        listOf("İnce", "Orta", "Kalın").forEachIndexed { i, n ->
            IconToggleButton(
                checked = state.width == InkState.WIDTHS[i],
                onCheckedChange = { state.width = InkState.WIDTHS[i] },
                colors = toggleColors,
                modifier = Modifier.semantics { contentDescription = "$n çizgi" }
            ) {
                Box(
                    Modifier
                        .size((6 + 5 * i).dp)
                        .background(ink, CircleShape)
                )
            }
        }
        // Enabled only while the state reports that an undo is available; the same applies to redo
        // below.
        IconButton(onClick = { state.undo() }, enabled = state.canUndo) {
            Icon(Icons.AutoMirrored.Filled.Undo, "Geri al")
        }
        IconButton(onClick = { state.redo() }, enabled = state.canRedo) {
            Icon(Icons.AutoMirrored.Filled.Redo, "Yinele")
        }
        // Clearing is enabled only when there are committed strokes.
        IconButton(onClick = { state.clear() }, enabled = state.strokes.isNotEmpty()) {
            Icon(Icons.Filled.Delete, "Temizle")
        }

        // Parmakla yazma düğmesi yalnız geri çağırım verildiğinde gösterilir.
        if (onFingerToggle != null) {
            // The caller owns fingerEnabled and must update it inside onFingerToggle; the button
            // only mirrors that value.
            IconToggleButton(
                checked = fingerEnabled,
                onCheckedChange = { onFingerToggle() },
                colors = toggleColors
            ) {
                Icon(Icons.Filled.Draw, contentDescription = "Dokunarak yazma")
            }
        }
    }
}

// Yalnız-kalem modunda parmak dokunuşları yok sayılır.
private fun PointerType.accepts(stylusOnlyMode: Boolean) =
    this == PointerType.Stylus || this == PointerType.Eraser || !stylusOnlyMode
