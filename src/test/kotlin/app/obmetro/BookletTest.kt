package app.obmetro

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
import app.obmetro.domain.topicsOf
import app.obmetro.ui.booklet.OPTION_LETTERS
import app.obmetro.ui.booklet.bookletItems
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

    /** From a topic's tests to its booklet: marks on the answer sheet, finish and the score. */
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
    }
}
