/*
 * Renders booklet items as a blank PDF with a trailing answer-key page and saves it to Downloads,
 * returning a content Uri or null. saveBlankPdf lays the items out with the wrap paint and draws
 * each page through drawBookletPage. It then adds the key page and hands the document to write. On
 * Android 10 and later, write stores the file through MediaStore; on older versions it writes an
 * app-private file shared through FileProvider. Any exception becomes null, and once created the
 * document is closed on every path.
 */
package app.obmetro.ui

import android.content.ContentValues
import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import app.obmetro.ui.booklet.BItem
import app.obmetro.ui.booklet.BView
import app.obmetro.ui.booklet.OPTION_LETTERS
import app.obmetro.ui.booklet.drawBookletPage
import app.obmetro.ui.booklet.layoutBooklet
import app.obmetro.ui.booklet.makeWrap
import java.io.File

/**
 * Kitapçığı boş (işaretsiz) olarak PDF'e kaydeder; sona bir cevap anahtarı
 * sayfası ekler. Hata olursa null döner.
 */
fun saveBlankPdf(ctx: Context, title: String, subject: String?, items: List<BItem>, fileName: String): Uri? {
    if (items.isEmpty()) return null
    val paint = makeWrap()
    val layout = layoutBooklet(items, paint)
    val view = BView(title, subject, items, layout, MutableList(items.size) { null }, false, 0f)
    val doc = PdfDocument()
    try {
        // A4 dikey: 595×842 pt.
        val w = 595; val h = 842
        // Page numbers are 1-based, so the key page takes number layout.pages + 1.
        for (p in 0 until layout.pages) {
            val page = doc.startPage(PdfDocument.PageInfo.Builder(w, h, p + 1).create())
            drawBookletPage(page.canvas, p, view)
            doc.finishPage(page)
        }
        // Cevap anahtarı — numara ve şık harfi.
        val keyPage = doc.startPage(PdfDocument.PageInfo.Builder(w, h, layout.pages + 1).create())
        keyPage.canvas.drawColor(0xFFFFFFFF.toInt())
        val head = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 14f; typeface = Typeface.DEFAULT_BOLD; color = 0xFF0F172A.toInt() }
        val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 11f; color = 0xFF334155.toInt() }
        keyPage.canvas.drawText("Cevap Anahtarı", 36f, 56f, head)
        val line = 20f
        // Ten answers fit on each line, and each line sits 20 pt lower: item index 12 lands in row
        // 1, column 2 and prints as "13-" followed by its option letter.
        items.chunked(10).forEachIndexed { row, ch ->
            val text = ch.mapIndexed { col, it -> "${row * 10 + col + 1}-${OPTION_LETTERS[it.answer]}" }
            keyPage.canvas.drawText(text.joinToString("   "), 36f, 86f + row * line, ink)
        }
        doc.finishPage(keyPage)
        return write(ctx, doc, fileName)
    } catch (e: Exception) {
        return null
    } finally {
        doc.close()
    }
}

/**
 * On API 29 and later the file goes into the shared Downloads collection; a null from either
 * insert or openOutputStream makes the function return null.
 */
private fun write(ctx: Context, doc: PdfDocument, fileName: String): Uri? {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val cv = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, fileName); put(MediaStore.Downloads.MIME_TYPE, "application/pdf")
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }
        val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv) ?: return null
        ctx.contentResolver.openOutputStream(uri)?.use { doc.writeTo(it) } ?: return null
        return uri
    }
    // Older versions write to the app's external Downloads directory, or to internal storage when
    // that is unavailable; the FileProvider authority must be the package name plus ".files".
    val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: ctx.filesDir
    val f = File(dir, fileName)
    f.outputStream().use { doc.writeTo(it) }
    return FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", f)
}
