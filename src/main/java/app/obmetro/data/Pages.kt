/*
 * Holds the open PDF page, its canvas and the drawing cursor y. Callers call need before each
 * block, and must call finish after the last block so the final page gets its footer and is
 * closed.
 */
package app.obmetro.data

import android.graphics.Canvas
import android.graphics.pdf.PdfDocument

/** Paginates a PDF: new page when the next block would overflow the bottom margin. */
internal class Pages(val doc: PdfDocument, val footer: String) {
    lateinit var c: Canvas
    var y = 0f
    var n = 0
    private var page: PdfDocument.Page? = null

    fun next() {
        finish()
        n++
        page = doc.startPage(PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, n).create()).also { c = it.canvas }
        c.drawColor(0xFFFFFFFF.toInt())
        y = 50f
    }

    /**
     * Also opens the first page when none is open. For example, with y = 770 and h = 20, the total
     * 790 exceeds 778, so a new page starts at y = 50.
     */
    fun need(h: Float) { if (page == null || y + h > 778f) next() }

    fun finish() {
        val p = page ?: return
        c.drawText("$footer · Sayfa $n", MARGIN, 808f, paint(8f, color = 0xFF94A3B8.toInt()))
        doc.finishPage(p)
        page = null
    }
}
