// Stand-in for Android's PDF renderer (PdfDocument's native side, absent under Robolectric): pages drawn on Bitmap canvases, written as a PDF of page images.
package app.obmetro.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @Implementation
    protected fun nativeCreateDocument(): Long = synchronized(docs) { (++last).also { docs[it] = mutableListOf() } }

    /**
     * Each page is written as one full-page RGB image, so text drawn on it does not stay text as
     * it would with Android's native writer. The chunk buffer argument is not used.
     */
    @Implementation
    protected fun nativeWriteTo(doc: Long, out: OutputStream, chunk: ByteArray) =
        out.write(pdf(synchronized(docs) { docs.getValue(doc).toList() }))

    @Implementation
    protected fun nativeClose(doc: Long) = synchronized(docs) { docs.remove(doc) }.orEmpty().forEach { it.recycle() }

    companion object {
        private val docs = HashMap<Long, MutableList<Bitmap>>()
        private var last = 0L
        private val initRaster = Canvas::class.java.getDeclaredMethod("nInitRaster", Long::class.javaPrimitiveType).apply { isAccessible = true }

        /** A new page: a white bitmap of [width] x [height] points, and a raster canvas on it that the page's PdfCanvas owns. */
        @JvmStatic
        @Implementation
        fun nativeStartPage(doc: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long {
            // The left, top, right and bottom content rectangle is ignored; the whole page bitmap
            // can be drawn on.
            val page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
            synchronized(docs) { docs.getValue(doc) += page }
            return initRaster.invoke(null, page.nativeInstance) as Long
        }

        /** PDF 1.4: per page a Page, its content stream and its image; every char of the text parts is one byte. */
        private fun pdf(pages: List<Bitmap>): ByteArray {
            val out = ByteArrayOutputStream()
            val offsets = mutableListOf<Int>()
            fun obj(head: String, stream: ByteArray? = null) {
                offsets += out.size()
                out.write("${offsets.size} 0 obj\n$head\n".toByteArray())
                if (stream != null) { out.write("stream\n".toByteArray()); out.write(stream); out.write("\nendstream\n".toByteArray()) }
                out.write("endobj\n".toByteArray())
            }
            out.write("%PDF-1.4\n".toByteArray())
            obj("<< /Type /Catalog /Pages 2 0 R >>")
            obj("<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${3 + 3 * it} 0 R" }}] /Count ${pages.size} >>")
            pages.forEachIndexed { i, b ->
                val w = b.width; val h = b.height
                val draw = "q $w 0 0 $h 0 0 cm /P Do Q".toByteArray()
                obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Resources << /XObject << /P ${5 + 3 * i} 0 R >> >> /Contents ${4 + 3 * i} 0 R >>")
                obj("<< /Length ${draw.size} >>", draw)
                val px = IntArray(w * h).also { b.getPixels(it, 0, w, 0, 0, w, h) }
                val rgb = ByteArray(px.size * 3).also { px.forEachIndexed { k, p -> it[3 * k] = (p shr 16).toByte(); it[3 * k + 1] = (p shr 8).toByte(); it[3 * k + 2] = p.toByte() } }
                val flate = ByteArrayOutputStream().also { z -> DeflaterOutputStream(z).use { it.write(rgb) } }.toByteArray()
                obj("<< /Type /XObject /Subtype /Image /Width $w /Height $h /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length ${flate.size} >>", flate)
            }
            val xref = out.size()
            out.write(("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n" + offsets.joinToString("") { "%010d 00000 n \n".format(it) } +
                "trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n").toByteArray())
            return out.toByteArray()
        }
    }
}
