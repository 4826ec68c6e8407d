package app.obmetro

import android.content.ContentUris
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import app.obmetro.domain.topicsOf
import app.obmetro.ui.booklet.OPTION_LETTERS
import app.obmetro.ui.booklet.bookletItems
import java.io.ByteArrayInputStream
import java.util.zip.InflaterInputStream
import org.junit.Assert.assertEquals
import org.junit.Test

class BookletTest : AppTest() {
    private fun tap(text: String) {
        waitForText(text)
        compose.onAllNodesWithText(text)[0].performScrollTo().performClick()
    }

    /** Lazy lists compose only what is on screen: once the screen [after] is alone, scroll its list to [text] and tap it. */
    private fun scrollTap(after: String, text: String) {
        waitForText(after)
        compose.waitUntil(10_000) { compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().size == 1 }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
    }

    /** The RGB bytes and width of each page image of a PDF as the app's renderer writes it (a Flate image per page). */
    private fun pageImages(pdf: ByteArray): List<Pair<Int, ByteArray>> =
        Regex("/Width (\\d+) /Height \\d+ .*?/Length (\\d+) >>\nstream\n").findAll(String(pdf, Charsets.ISO_8859_1)).map { m ->
            m.groupValues[1].toInt() to InflaterInputStream(ByteArrayInputStream(pdf, m.range.last + 1, m.groupValues[2].toInt())).readBytes()
        }.toList()

    /** From a topic's tests to its booklet: marks on the answer sheet, finish, the score, ink on a page, then the PDF saved. */
    @Test fun bookletAnsweredFinishedScoredAndSaved() {
        signedIn(); launch()
        tap("Matematik"); scrollTap("ÜNİTELER", "Geometrik Şekiller"); scrollTap("TESTLER", "Kitapçık 1")
        waitForText("Optik 0/4")
        val unit = app.catalog.grades.first { it.id == "1" }.subjects.first { it.id == "matematik" }.units.first { it.id == "sekiller" }
        val items = bookletItems(topicsOf(unit)[0].bank, 0)
        fun mark(q: Int, o: Int) = compose.onNodeWithContentDescription("Soru ${q + 1} ${OPTION_LETTERS[o]}").performScrollTo().performClick()
        compose.onNodeWithText("Optik 0/4").performClick()
        mark(0, items[0].answer)                 // right
        mark(1, (items[1].answer + 1) % 4)       // wrong
        mark(2, items[2].answer); mark(2, items[2].answer) // marked, then taken back: blank
        waitForText("Optik 2/4")
        compose.onNodeWithText("Bitir").performClick()
        waitForText("2 soru boş")
        compose.onNode(hasText("Bitir") and hasAnyAncestor(isDialog())).performClick()
        waitForText("Doğru 1 · Yanlış 1 · Boş 2 · Net 0,75")
        // A pen stroke across page 1's top margin at y 20 pt, measured on the width: the touch scope's height is only the part on screen.
        compose.onNodeWithText("Kalem").performClick()
        compose.onNodeWithContentDescription("Kitapçık sayfa 1").performTouchInput {
            swipe(Offset(width * 0.2f, width * 20f / 595), Offset(width * 0.8f, width * 20f / 595), 300)
        }
        compose.onNodeWithText("Kaydet").performClick()
        val name = "obmetro-kitapcik-1-matematik-sekiller-0-1.pdf"
        waitForText("PDF İndirilenler klasörüne kaydedildi: $name")
        // Read back through MediaStore, which may add a suffix to keep the file name unique.
        val pdf = app.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns._ID),
            "${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ?", arrayOf(name.removeSuffix(".pdf") + "%"), null)!!.use { c ->
            check(c.moveToFirst())
            app.contentResolver.openInputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0)))!!.use { it.readBytes() }
        }
        assertEquals("%PDF", String(pdf, 0, 4))
        // Page 2 is booklet page 1: its header band (#EEF2FF) and, across x 150..440, the dark ink line in the margin.
        val (w, rgb) = pageImages(pdf)[1]
        fun px(x: Int, y: Int) = (0..2).map { rgb[3 * (y * w + x) + it].toInt() and 0xFF }
        assertEquals(listOf(0xEE, 0xF2, 0xFF), px(550, 40))
        for (x in 150..440 step 10) check((12..28).any { y -> px(x, y).all { it < 0x60 } }) { "no ink at x $x" }
    }
}
