/*
 * Shows an exam booklet as scrollable drawn pages, each with its own ink layer, plus a running
 * timer and a slide-out optic answer sheet on the right edge. BookletScreen holds all state: the
 * marks in optic, the finished flag, the active tool and which dialog is open. On each
 * recomposition it packs the read-only parts into a BView for BookletPage, which scales page-space
 * drawing to the on-screen width. Before finishing, optic bubbles toggle marks; confirming the
 * finish dialog stops the timer, locks the sheet, shows the score and starts the reveal. After
 * that, page taps are mapped back to page space to open a question's answer, and Kaydet exports
 * the result.
 */
package app.obmetro.ui.booklet

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obmetro.ui.ink.InkState
import app.obmetro.ui.ink.InkSurface
import app.obmetro.ui.ink.InkTool
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Full-screen exam view for one item list; onClose is wired only to the ✕ button, and fileName is
 * only passed on to saveResultPdf.
 */
@Composable
fun BookletScreen(
    title: String,
    subject: String?,
    items: List<BItem>,
    fileName: String,
    onClose: () -> Unit,
) {
    val ctx = LocalContext.current
    // Created once per screen and shared by layoutBooklet and saveResultPdf, so on-screen layout
    // and export receive the same wrap object.
    val wrap = remember { makeWrap() }
    // Recomputed only when items changes; its pages count sizes inks and drives the page loop
    // below.
    val layout = remember(items) { layoutBooklet(items, wrap) }
    // One slot per item, where null means unmarked; keyed on items, so a new item list resets
    // every mark to blank and indices stay aligned with items.
    var optic by remember(items) { mutableStateOf<List<Int?>>(List(items.size) { null }) }
    var opticOpen by remember { mutableStateOf(false) }
    // Elapsed whole seconds; only the effect below increments it, and formatTime shows it in the
    // top bar, the summary and the export.
    var seconds by remember { mutableIntStateOf(0) }
    var finished by remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf(false) }
    // Index of the question whose answer dialog is open, or null when none is.
    var explain by remember { mutableStateOf<Int?>(null) }
    var tool by remember { mutableStateOf(BTool.Scroll) }
    // Message returned by saveResultPdf; while non-null it is shown in a dialog until dismissed.
    var note by remember { mutableStateOf<String?>(null) }

    // One ink layer per page, keyed on items like optic, so strokes are dropped when the item list
    // changes; inks[p] belongs to page p.
    val inks = remember(items) { List(layout.pages) { InkState() } }

    // Stays at 0 during the exam and runs up to items.size + 1 after finishing; each frame's value
    // is passed into BView for drawing.
    val reveal = remember { Animatable(0f) }

    // Counts seconds while the exam runs; once finished, animates the reveal.
    LaunchedEffect(finished) {
        // The effect restarts whenever finished changes, so setting finished to true cancels this
        // endless loop and the timer freezes at its last count.
        if (!finished) {
            // The first tick waits a full second, so the display reads zero for the first second.
            delay(1000)
            while (true) {
                seconds++
                delay(1000)
            }
        } else {
            // Example: with 20 items the value moves linearly from 0 to 21 over 140 × 21 = 2940
            // ms, which is 140 ms per unit.
            reveal.animateTo(
                items.size.toFloat() + 1f,
                tween(140 * (items.size + 1), easing = LinearEasing),
            )
        }
    }

    // Rebuilt on every recomposition so drawing sees the latest marks, finished flag and reveal
    // frame; reading reveal.value here makes each animation frame recompose the screen.
    val v = BView(title, subject, items, layout, optic, finished, reveal.value)
    // Scored on every recomposition, even before finishing, but only shown in the summary and
    // handed to the export after finish.
    val score = scoreBooklet(items, optic)
    // Count of marked questions, used by the optic tab label and the blank count in the finish
    // dialog.
    val answered = optic.count { it != null }

    Box(Modifier.fillMaxSize().background(Color(0xFFE5E7EB))) {
        Column(Modifier.fillMaxSize()) {
            Surface(shadowElevation = 4.dp) {
                Column(Modifier.fillMaxWidth().padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = onClose) { Text("✕") }
                        Text(
                            formatTime(seconds),
                            fontSize = 20.sp,
                            fontWeight = FontWeight.ExtraBold,
                            color = Color.White,
                            modifier = Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .background(Color(0xFF4F46E5))
                                .padding(horizontal = 12.dp, vertical = 4.dp)
                                .semantics { contentDescription = "Geçen süre ${formatTime(seconds)}" },
                        )
                        Text(
                            title,
                            modifier = Modifier.weight(1f),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                        )
                        // Before finishing, the button only opens the confirm dialog; afterwards
                        // it exports and keeps the returned message in note for the dialog at the
                        // end.
                        if (!finished) Button(onClick = { confirm = true }) { Text("Bitir") }
                        else Button(onClick = {
                            note = saveResultPdf(ctx, v, inks, score, seconds, wrap, fileName)
                        }) { Text("Kaydet") }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        FilterChip(
                            selected = tool == BTool.Scroll,
                            onClick = { tool = BTool.Scroll },
                            label = { Text("Kaydır") },
                        )
                        // Pen and Eraser set the tool on every page's ink state at once, so all
                        // pages share it; choosing Scroll leaves the ink tool unchanged.
                        FilterChip(
                            selected = tool == BTool.Pen,
                            onClick = { tool = BTool.Pen; inks.forEach { it.tool = InkTool.PEN } },
                            label = { Text("Kalem") },
                        )
                        FilterChip(
                            selected = tool == BTool.Eraser,
                            onClick = { tool = BTool.Eraser; inks.forEach { it.tool = InkTool.ERASER } },
                            label = { Text("Silgi") },
                        )
                        // Undo acts on the highest-numbered page that still has strokes; when no
                        // page has any, the call is skipped.
                        OutlinedButton(onClick = { inks.lastOrNull { it.strokes.isNotEmpty() }?.undo() }) { Text("↶") }
                    }
                }
            }

            if (finished) {
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(8.dp),
                    shape = RoundedCornerShape(16.dp),
                    color = Color.White,
                ) {
                    Column(Modifier.padding(12.dp)) {
                        // Net uses two decimals with a Turkish locale, so the separator is a
                        // comma: 12.75 prints as 12,75.
                        Text(
                            "Doğru ${score.correct} · Yanlış ${score.wrong} · Boş ${score.blank} · Net ${"%.2f".format(Locale("tr"), score.net)} · ${formatTime(seconds)}",
                            fontWeight = FontWeight.Bold,
                        )
                        Text("Bir soruya dokunarak doğru cevabı ve açıklamayı gör (Kaydır aracı seçiliyken).", fontSize = 12.sp)
                    }
                }
            }

            // Scrolling is disabled unless the Scroll tool is selected, so drags with pen or
            // eraser do not move the pages.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState(), enabled = tool == BTool.Scroll)
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Each page gets its own ink state; onTap stores the tapped question index, which
                // opens the answer dialog.
                for (p in 0 until layout.pages) {
                    BookletPage(
                        page = p,
                        v = v,
                        ink = inks[p],
                        tool = tool,
                        onTap = { qi -> explain = qi },
                    )
                }
            }
        }

        // Collapsible optic column on the right edge.
        Row(
            Modifier.align(Alignment.CenterEnd),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The tab toggles the sheet and stays visible beside it while the sheet slides in.
            Surface(
                onClick = { opticOpen = !opticOpen },
                shape = RoundedCornerShape(topStart = 16.dp, bottomStart = 16.dp),
                color = Color(0xFF4F46E5),
            ) {
                Text(
                    "Optik $answered/${items.size}",
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier
                        .padding(horizontal = 10.dp, vertical = 14.dp)
                        .semantics { contentDescription = if (opticOpen) "Optik formu kapat" else "Optik formu aç" },
                )
            }
            // Offsets equal to the content width make the sheet enter from just past the right
            // edge and leave the same way.
            AnimatedVisibility(
                visible = opticOpen,
                enter = slideInHorizontally(initialOffsetX = { it }),
                exit = slideOutHorizontally(targetOffsetX = { it }),
            ) {
                Surface(
                    modifier = Modifier.heightIn(max = 520.dp),
                    shape = RoundedCornerShape(bottomStart = 16.dp),
                    color = Color.White,
                    shadowElevation = 8.dp,
                ) {
                    Column(Modifier.width(176.dp).verticalScroll(rememberScrollState()).padding(8.dp)) {
                        Text("Cevap kâğıdı", fontWeight = FontWeight.ExtraBold, fontSize = 12.sp, modifier = Modifier.align(Alignment.CenterHorizontally))
                        for ((i, item) in items.withIndex()) {
                            Row(
                                Modifier.fillMaxWidth().padding(vertical = 3.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween,
                            ) {
                                Text("${i + 1}", modifier = Modifier.width(22.dp), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                // One bubble per entry of OPTION_LETTERS; oi is the option index
                                // compared with optic[i] and item.answer.
                                for (oi in OPTION_LETTERS.indices) {
                                    val selected = optic[i] == oi
                                    // Only true after finishing, so the answer key stays hidden
                                    // during the exam.
                                    val correctChoice = oi == item.answer && finished
                                    // After finish, a marked bubble is green if right and red if
                                    // wrong, and the correct option gets a green ring whether or
                                    // not it was marked, so a wrong mark shows both; before finish
                                    // a mark is dark and no key appears.
                                    val fill = when {
                                        selected && finished -> if (correctChoice) Color(0xFF16A34A) else Color(0xFFDC2626)
                                        selected -> Color(0xFF0F172A)
                                        else -> Color.White
                                    }
                                    // Bubbles stop responding once finished, which keeps the
                                    // finish dialog's promise that answers cannot change;
                                    // toggleMark's result replaces optic as a whole.
                                    Box(
                                        Modifier
                                            .size(26.dp)
                                            .clip(CircleShape)
                                            .background(fill)
                                            .border(2.dp, if (correctChoice) Color(0xFF16A34A) else Color(0xFF94A3B8), CircleShape)
                                            .semantics { contentDescription = "Soru ${i + 1} ${OPTION_LETTERS[oi]}" }
                                            .clickable(enabled = !finished) { optic = toggleMark(optic, i, oi) },
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Text(
                                            OPTION_LETTERS[oi],
                                            color = if (selected) Color.White else Color(0xFF64748B),
                                            fontSize = 10.sp,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    if (confirm) {
        // Confirming freezes the timer and answers, closes the sheet and switches back to Scroll,
        // which the page tap layer requires.
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = { TextButton(onClick = { confirm = false; finished = true; opticOpen = false; tool = BTool.Scroll }) { Text("Bitir") } },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text("Vazgeç") } },
            title = { Text("Sınavı bitir?") },
            text = { Text("${items.size - answered} soru boş. Bitince cevaplar değişmez.") },
        )
    }

    // qi comes from a hit on a question rect, so it indexes items and optic directly.
    explain?.let { qi ->
        val item = items[qi]
        val chosen = optic[qi]
        AlertDialog(
            onDismissRequest = { explain = null },
            confirmButton = { TextButton(onClick = { explain = null }) { Text("Kapat") } },
            title = { Text("Soru ${qi + 1}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Requires item.answer, and any mark, to be valid indices into both
                    // OPTION_LETTERS and item.choices.
                    Text("Doğru: ${OPTION_LETTERS[item.answer]}) ${item.choices[item.answer]}", color = Color(0xFF15803D), fontWeight = FontWeight.Bold)
                    // The user's line is green only when the mark equals the answer; a blank also
                    // shows red.
                    Text(
                        if (chosen == null) "Senin cevabın: boş bıraktın" else "Senin cevabın: ${OPTION_LETTERS[chosen]}) ${item.choices[chosen]}",
                        color = if (chosen == item.answer) Color(0xFF15803D) else Color(0xFFB91C1C),
                    )
                    // A null e falls back to a fixed notice.
                    Text(item.e ?: "Bu soru için açıklama yok.", color = MaterialTheme.colorScheme.onSurface)
                }
            },
        )
    }

    // Shows the message from the last Kaydet press until it is dismissed.
    note?.let { msg ->
        AlertDialog(
            onDismissRequest = { note = null },
            confirmButton = { TextButton(onClick = { note = null }) { Text("Tamam") } },
            text = { Text(msg) },
        )
    }
}

/**
 * Draws one page at a fixed aspect ratio, at most 640 dp wide, with the drawing wrapped in
 * InkSurface and, after finishing in Scroll mode, a tap layer stacked on top.
 */
@Composable
private fun BookletPage(page: Int, v: BView, ink: InkState, tool: BTool, onTap: (Int) -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .widthIn(max = 640.dp)
            .aspectRatio(0.70665085f)
            .background(Color.White),
    ) {
        InkSurface(
            ink,
            Modifier.fillMaxSize(),
            false,
            tool == BTool.Scroll,
        ) {
            Canvas(
                Modifier
                    .fillMaxSize()
                    .semantics(mergeDescendants = false) { contentDescription = "Kitapçık sayfa ${page + 1}" },
            ) {
                drawIntoCanvas { canvas ->
                    val s = size.width / BPage.W
                    val n = canvas.nativeCanvas
                    // save and restore bracket the scale so it does not carry into later drawing
                    // on the same native canvas.
                    n.save()
                    n.scale(s, s)
                    // drawBookletPage works entirely in page coordinates; the scale above maps
                    // them to the box.
                    drawBookletPage(n, page, v)
                    n.restore()
                }
            }
        }
        // Tap a question to explain it (read mode only). Taps are hit-tested against
        // the question rects in page space.
        if (v.finished && tool == BTool.Scroll) {
            // This layer exists only after finishing with Scroll selected, so it never intercepts
            // pen strokes or exam-time touches.
            Box(
                Modifier
                    .fillMaxSize()
                    .pointerInput(page, v.layout) {
                        detectTapGestures { off ->
                            val s = size.width / BPage.W
                            val px = off.x / s
                            val py = off.y / s
                            // Only rects on this page are checked; the first match wins if rects
                            // overlap, and taps outside every rect are ignored.
                            val hit = v.layout.questions
                                .firstOrNull { it.page == page && it.rect.contains(px, py) }
                            if (hit != null) onTap(hit.index)
                        }
                    },
            )
        }
    }
}

private val InkBlue = Color(0xFF1E3A8A)
