package app.obmetro.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obmetro.ObmetroApp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.float
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Composable
private fun ShapeIcon(id: String, hex: String, outline: Boolean, size: Dp = 84.dp) {
    Canvas(Modifier.size(size)) {
        // Shapes are drawn in a 100×100 unit box and scaled to the smaller side, so an 84-pixel
        // canvas gives s = 0.84. Stroke widths are in box units and scale with the shape.
        val s = this.size.minDimension / 100f
        val path = shapePath(id)
        scale(scaleX = s, scaleY = s, pivot = Offset.Zero) {
            if (outline) {
                drawPath(
                    path,
                    Color(0xFF9CA3AF),
                    style = Stroke(width = 5f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f))),
                )
            } else {
                drawPath(path, hexColor(hex))
                drawPath(path, Color.Black.copy(alpha = 0.15f), style = Stroke(width = 3f))
            }
        }
    }
}

private fun shapePath(id: String): Path {
    val p = Path()
    when (id) {
        "daire" -> p.addOval(Rect(10f, 10f, 90f, 90f))
        "kare" -> p.addRoundRect(RoundRect(12f, 12f, 88f, 88f, CornerRadius(8f)))
        "ucgen" -> { p.moveTo(50f, 10f); p.lineTo(92f, 88f); p.lineTo(8f, 88f); p.close() }
        "yildiz" -> {
            // Ten points alternate between the outer tips and the inner corners, starting at the
            // top tip and going clockwise.
            val pts = listOf(50f to 6f, 62f to 38f, 96f to 38f, 68f to 58f, 79f to 92f, 50f to 71f, 21f to 92f, 32f to 58f, 4f to 38f, 38f to 38f)
            p.moveTo(pts[0].first, pts[0].second)
            for (i in 1 until pts.size) p.lineTo(pts[i].first, pts[i].second)
            p.close()
        }
        else -> { // kalp
            p.moveTo(50f, 88f)
            p.cubicTo(10f, 56f, 6f, 30f, 26f, 20f)
            p.cubicTo(40f, 14f, 50f, 24f, 50f, 32f)
            p.cubicTo(50f, 24f, 60f, 14f, 74f, 20f)
            p.cubicTo(94f, 30f, 90f, 56f, 50f, 88f)
            p.close()
        }
    }
    return p
}

/* ---- MEMORY-ROUND — kart eşleştir ---- */

@Composable
fun MemoryRoundView(app: ObmetroApp, owner: Any?, roundTitle: String, spec: JsonObject, onComplete: (MiniGameResult) -> Unit) {
    val g = spec["memoryRound"]!!.jsonObject
    // Reading each number as a float and truncating accepts both 3 and 3.0 in the spec.
    val palette = g["palette"]!!.jsonArray.map { it.jsonArray.map { n -> n.jsonPrimitive.float.toInt() } }
    // A count given on the spec is capped at the palette size, so take() below has enough entries.
    val pairs = spec["pairs"]?.let { minOf(it.jsonPrimitive.int, palette.size) } ?: g["pairs"]!!.jsonPrimitive.int
    val srcPal = palette.shuffled().take(pairs)
    // Each half of the deck holds every pair number once, in its own order. For example, with 3
    // pairs, a=[2,0,1] and b=[1,2,0] give "2","0","1","1","2","0".
    val deck = remember(roundTitle) {
        val a = srcPal.indices.toMutableList(); val b = srcPal.indices.toMutableList()
        a.shuffle(); b.shuffle()
        (0 until pairs * 2).map { (if (it < pairs) a[it] else b[it - pairs]).toString() }
    }
    var open by remember(roundTitle) { mutableStateOf(listOf<Int>()) }   // açık (henüz eşleşmemiş) kart indeksleri
    var found by remember(roundTitle) { mutableStateOf(listOf<String>()) } // eşleşmiş çift numaraları
    var misses by remember(roundTitle) { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    AutoSpeak(roundTitle, app, owner, languageKey = "ui.zeka.${g["label"]!!.jsonPrimitive.content}")

    fun flip(i: Int) {
        // This ignores taps while two cards are showing, and taps on a card that is already open
        // or already matched.
        if (open.size >= 2 || i in open || deck[i] in found) return
        open = open + i
        if (open.size == 2) {
            if (deck[open[0]] == deck[open[1]]) { // eşleşti
                // The new list is captured now, so the delayed block applies this match even if
                // state changes meanwhile.
                val f = found + deck[open[0]]
                // Both cards stay visible for 340 ms before they count as found. The score is the
                // ceiling of (pairs + misses) / 3, so 6 pairs with 2 misses gives 3.
                scope.launch { delay(340); found = f; open = emptyList(); if (f.size == pairs) { app.playCompletionAudio(owner); onComplete(MiniGameResult(misses, (pairs + misses + 2) / 3)) } }
            } else { // yanlış → kısa süre açık kal
                // The miss is counted at once, but the cards close only after 850 ms. Until then,
                // the two-open guard blocks further taps.
                misses++
                scope.launch { delay(850); open = emptyList() }
            }
        }
    }

    Column {
        Text(roundTitle, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(6.dp)); HintLine(app, g["label"]!!.jsonPrimitive.content)
        Spacer(Modifier.height(8.dp))
        Text("${found.size}/$pairs · ${misses} yanlış", color = OnColors.AxisMuted, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        LazyVerticalGrid(GridCells.Fixed(4), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(2.dp)) {
            items(deck.size) { i ->
                val isFound = deck[i] in found; val isOpen = i in open || isFound
                val bg by animateColorAsState(if (isFound) Indigo500 else if (isOpen) LavenderLight else Lavender200, label = "fl")
                Box(
                    Modifier.height(66.dp).clip(RoundedCornerShape(12.dp)).background(bg).clickable { flip(i) },
                    contentAlignment = Alignment.Center,
                ) {
                    // A face shows its palette entry's numbers joined by spaces.
                    if (isOpen) Text(srcPal[deck[i].toInt()].joinToString(" "), fontWeight = FontWeight.ExtraBold, fontSize = 18.sp, color = if (isFound) OnColors.Foreground else Indigo500)
                    else Text("?", fontWeight = FontWeight.ExtraBold, fontSize = 20.sp, color = OnColors.AxisMuted)
                }
            }
        }
    }
}
