package app.obmetro

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.obmetro.data.WORD_CARDS
import app.obmetro.data.cards
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Test

class CardsTest : AppTest() {
    private fun tap(text: String) {
        waitForText(text)
        compose.onAllNodesWithText(text)[0].performScrollTo().performClick()
    }

    private fun box(id: String) = app.progress.state.value.cards[id]?.jsonObject?.get("box")?.jsonPrimitive?.long

    /** A flip session over the deck: answers move the cards' boxes, the session is saved, the missed card comes first next time. */
    @Test fun flipSessionMovesBoxesAndBringsMissedCardFirst() {
        signedIn(); launch()
        tap("Kelime & Bilgi Kartları"); tap("Hayvanlar (İngilizce)"); tap("Kartları çevir")
        for (front in listOf("cat", "dog", "bird", "fish")) {
            waitForText(front)
            tap("Çevirmek için dokun")
            tap(if (front == "bird") "Bilmiyordum" else "Biliyordum")
        }
        waitForText("Kart 5/5"); tap("Çevirmek için dokun"); tap("Biliyordum")
        waitForText("5 karttan 4 doğru · +20 puan")
        waitFor { box("bird") != null }
        assertEquals(1L, box("bird")); assertEquals(2L, box("cat"))
        val m = app.progress.state.value["modules"]!!.jsonObject[WORD_CARDS]!!.jsonObject
        assertEquals(1L, m["plays"]!!.jsonPrimitive.long); assertEquals(4L, m["bestScore"]!!.jsonPrimitive.long)
        // The missed card is due now, the others tomorrow: the next session opens with it.
        tap("Tekrar oyna")
        waitForText("Kart 1/5"); waitForText("bird")
    }
}
