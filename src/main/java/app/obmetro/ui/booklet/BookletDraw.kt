/*
 * Draws quiz booklet pages, a score summary and explanations of missed questions onto Android
 * Canvas pages, and saves them as a single PDF. saveResultPdf writes the summary first, then
 * redraws each booklet page with every answer revealed and overlays that page's ink strokes, then
 * adds the explanation pages laid out by explanationPages. explanationPages needs a wrap function,
 * normally the closure from makeWrap. The file is written to Downloads through MediaStore on
 * Android Q and later, and to an app directory on older versions.
 */
package app.obmetro.ui.booklet

import android.content.ContentValues
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import app.obmetro.ui.ink.InkRender
import app.obmetro.ui.ink.InkState
import java.io.File
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

private const val INK = 0xFF0F172A.toInt()
private val GREEN = Color.argb(115, 34, 197, 94)
private val RED = Color.argb(115, 239, 68, 68)

private fun paint(size: Float, bold: Boolean = false, color: Int = INK) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    textSize = size
    this.color = color
    typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
}

private fun fill(argb: Int) = Paint().apply { color = argb }

/**
 * Returns a greedy word wrapper whose calls all reuse one Paint, so every call first resets its
 * text size and typeface.
 */
fun makeWrap(): (String, Float, Float, Boolean) -> List<String> {
    val p = Paint(Paint.ANTI_ALIAS_FLAG)
    return { text, width, font, bold ->
        p.textSize = font
        p.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        val out = mutableListOf<String>()
        var cur = ""
        for (w in text.split(' ')) {
            val next = if (cur.isEmpty()) w else "$cur $w"
            // A word wider than the width still goes on a line by itself, because a line is only
            // broken once it already holds text.
            if (cur.isNotEmpty() && p.measureText(next) > width) {
                out.add(cur); cur = w
            } else cur = next
        }
        // The current line is always appended, so the result is never empty; empty text yields one
        // empty line.
        out + cur
    }
}

/**
 * Draws a rounded highlight whose width grows with progress p and is never below one pill of
 * diameter 2*rad. For example, r.w=100 and p=0.5 give a width of max(10, 104*0.5) = 52.
 */
private fun marker(c: Canvas, r: BRect, p: Float, color: Int) {
    if (p <= 0f) return
    val rad = min(r.h / 2f, 5f)
    val f = RectF(r.x - 2f, r.y - 1f, r.x - 2f + max(2f * rad, (r.w + 4f) * min(1f, p)), r.y + r.h + 1f)
    c.drawRoundRect(f, rad, rad, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
}

/** draws a booklet page, with the answer reveal once the booklet is finished */
fun drawBookletPage(c: Canvas, page: Int, v: BView) {
    c.drawColor(Color.WHITE)
    if (page == 0) {
        c.drawRect(36f, 36f, 559f, 92f, fill(0xFFEEF2FF.toInt()))
        c.drawText(v.title, 48f, 60f, paint(15f, true))
        c.drawText((v.subject?.let { "$it · " } ?: "") + "${v.items.size} soru · Her sorunun tek doğru cevabı vardır",
            48f, 78f, paint(9.5f, false, 0xFF475569.toInt()))
    } else {
        c.drawText(v.title, 36f, 44f, paint(9f, false, 0xFF64748B.toInt()))
    }
    // Text and the column divider start below the header area, which is taller on the first page.
    val top = BPage.M + if (page == 0) BPage.HEAD1 else BPage.HEADN
    c.drawLine(297.5f, top - 4f, 297.5f, 784f, Paint().apply { color = 0xFFCBD5E1.toInt(); strokeWidth = 0.6f })
    val qs = v.layout.questions.filter { it.page == page }
    if (v.finished) qs.forEach { q ->
        val item = v.items[q.index]
        // Question i starts to highlight once reveal passes i and is full width at i+1. With
        // reveal=2.5, question 1 is at 1, question 2 at 0.5 and question 3 at 0.
        val p = (v.reveal - q.index).coerceIn(0f, 1f)
        val mark = v.optic.getOrNull(q.index)
        // A blank answer gets a grey box at the question's corner.
        if (mark == null) c.drawRect(q.rect.x - 3f, q.rect.y - 2f, q.rect.x + 12f, q.rect.y + 10f, fill(0xFFE2E8F0.toInt()))
        marker(c, q.options[item.answer], p, GREEN)
        // The red highlight appears only when a mark exists and differs from the answer. A correct
        // mark shows green only.
        if (mark != null && mark != item.answer) marker(c, q.options[mark], p, RED)
    }
    // Text is drawn after the highlights so that it sits on top of them.
    qs.forEach { q -> q.lines.forEach { l -> c.drawText(l.t, l.x, l.y, paint(l.font, l.bold)) } }
    c.drawText("quizbook.example · Sayfa ${page + 1}/${v.layout.pages}", 36f, 810f, paint(8f, false, 0xFF94A3B8.toInt()))
}

private fun summaryPage(c: Canvas, v: BView, s: BScore, seconds: Int, date: String) {
    c.drawColor(Color.WHITE)
    c.drawText("Sonuç Raporu", 36f, 90f, paint(22f, true))
    c.drawText(v.title + (v.subject?.let { " · $it" } ?: ""), 36f, 114f, paint(13f, false, 0xFF475569.toInt()))
    c.drawText(date, 36f, 134f, paint(13f, false, 0xFF475569.toInt()))
    val cells = listOf(
        Triple("Doğru", s.correct.toString(), 0xFF16A34A.toInt()),
        Triple("Yanlış", s.wrong.toString(), 0xFFDC2626.toInt()),
        Triple("Boş", s.blank.toString(), 0xFF64748B.toInt()),
        Triple("Net", String.format(Locale("tr"), "%.2f", s.net), 0xFF4F46E5.toInt()),
        Triple("Süre", formatTime(seconds), 0xFF0F172A.toInt()),
    )
    // Each cell is (523-40)/5 = 96.6 wide. Five cells plus four 10-point gaps span 523, from x=36
    // to x=559.
    val w = (523f - 40) / 5f
    cells.forEachIndexed { i, (label, value, col) ->
        val x = 36f + i * (w + 10f)
        c.drawRect(x, 170f, x + w, 240f, fill(0xFFF1F5F9.toInt()))
        c.drawText(value, x + 10f, 210f, paint(22f, true, col))
        c.drawText(label, x + 10f, 230f, paint(10f, false, 0xFF64748B.toInt()))
    }
    c.drawText("Net = doğru − yanlış ÷ 4. Yeşil vurgu doğru cevabı, kırmızı vurgu senin yanlış işaretini gösterir.",
        36f, 270f, paint(10f, false, 0xFF64748B.toInt()))
}

/** wrapped explanation lines (question / correct / explanation), split into pages as (text, bold, y) */
fun explanationPages(items: List<BItem>, optic: List<Int?>, wrap: (String, Float, Float, Boolean) -> List<String>)
        : List<List<Triple<String, Boolean, Float>>> {
    val maxW = 523f
    val pages = mutableListOf(mutableListOf<Triple<String, Boolean, Float>>())
    var y = 76f
    fun add(t: String, bold: Boolean) {
        // Once y passes 782, a new page starts at 52. The first page starts lower, at 76, which
        // leaves room for its heading.
        if (y > 782f) { pages.add(mutableListOf()); y = 52f }
        pages.last().add(Triple(t, bold, y))
        y += 12.5f
    }
    items.forEachIndexed { i, item ->
        val mark = optic.getOrNull(i)
        // Questions answered correctly are skipped, so only wrong and blank questions are listed.
        if (mark != null && mark == item.answer) return@forEachIndexed
        wrap("${i + 1}. ${item.q}", maxW, 9.5f, true).forEach { add(it, true) }
        add("Doğru: ${OPTION_LETTERS[item.answer]}) ${item.choices[item.answer]}" +
                (if (mark == null) "   (boş bıraktın)" else "   Senin cevabın: ${OPTION_LETTERS[mark]}) ${item.choices[mark]}"), false)
        wrap(item.e ?: "Bu soru için açıklama yok.", maxW, 9f, false).forEach { add(it, false) }
        // Adds an extra 6-point gap between questions.
        y += 6f
    }
    // When no line was added, an empty list is returned, so no explanation pages are produced.
    return if (pages.size == 1 && pages[0].isEmpty()) emptyList() else pages
}

fun saveResultPdf(ctx: Context, v: BView, inks: List<InkState>, score: BScore, seconds: Int,
    wrap: (String, Float, Float, Boolean) -> List<String>, fileName: String): String {
    val doc = PdfDocument()
    // Page numbers come from this shared counter, starting at 1 and increasing in the order
    // savePage is called.
    var n = 1
    fun savePage(draw: (Canvas) -> Unit) {
        val page = doc.startPage(PdfDocument.PageInfo.Builder(595, 842, n++).create())
        draw(page.canvas)
        doc.finishPage(page)
    }
    return try {
        savePage { summaryPage(it, v, score, seconds, java.text.SimpleDateFormat("d MMMM yyyy HH:mm", Locale("tr")).format(java.util.Date())) }
        // The value items.size + 1f exceeds every question index by at least 1, so as the reveal
        // value it clamps each highlight's progress to 1.
        val done = BView(v.title, v.subject, v.items, v.layout, v.optic, true, v.items.size + 1f)
        for (p in 0 until v.layout.pages) savePage { c ->
            drawBookletPage(c, p, done)
            // Ink is rendered at 1190x1684, twice the 595x842 page, and scaled into the page
            // rectangle. Pages with no strokes are skipped.
            inks.getOrNull(p)?.snapshot()?.takeIf { it.isNotEmpty() }?.let { strokes ->
                c.drawBitmap(InkRender.toBitmap(strokes, 1190, 1684), null, RectF(0f, 0f, BPage.W, BPage.H), null)
            }
        }
        explanationPages(v.items, v.optic, wrap).forEachIndexed { i, ls ->
            savePage { c ->
                c.drawColor(Color.WHITE)
                c.drawText(if (i == 0) "Yanlış ve Boş Soruların Açıklamaları" else "Açıklamalar (devam)",
                    36f, 56f, paint(14f, true))
                ls.forEach { (t, b, yy) -> c.drawText(t, 36f, yy, paint(if (b) 9.5f else 9f, b, if (b) 0xFF0F172A.toInt() else 0xFF334155.toInt())) }
            }
        }
        // On Q and later the PDF goes into the shared Downloads collection. If insert returns
        // null, the failure message is returned and the finally block still closes the document.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val cv = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv) ?: return "PDF kaydedilemedi."
            ctx.contentResolver.openOutputStream(uri)?.use { doc.writeTo(it) }
            "PDF İndirilenler klasörüne kaydedildi: $fileName"
        } else {
            // If external storage is unavailable, the file is written to the internal files
            // directory.
            val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: ctx.filesDir
            java.io.FileOutputStream(File(dir, fileName)).use { doc.writeTo(it) }
            "PDF kaydedildi: ${File(dir, fileName).absolutePath}"
        }
    } catch (e: Exception) {
        "PDF kaydedilemedi."
    } finally {
        // Runs on every path, including the early return and any caught exception, so the
        // PdfDocument is always closed.
        doc.close()
    }
}
