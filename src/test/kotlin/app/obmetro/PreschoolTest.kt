package app.obmetro

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.obmetro.data.PRESCHOOL
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertTrue
import org.junit.Test

class PreschoolTest : AppTest() {
    private fun tap(text: String) {
        waitForText(text)
        compose.onAllNodesWithText(text)[0].performScrollTo().performClick()
    }

    private fun described(d: String, sub: Boolean = false) =
        compose.onAllNodesWithContentDescription(d, substring = sub).fetchSemanticsNodes().size

    /** Five counting rounds from the tile grid: each answered by counting the objects; the session end is saved. */
    @Test fun countingGameRunsFiveRoundsAndSavesTheSession() {
        signedIn(); launch()
        tap("Okul Öncesi Bulmacalar"); waitForText("Bir oyun seç!"); tap("Sayılar")
        for (r in 1..5) {
            compose.waitUntil(15_000) { described("Tur $r/5") > 0 && described(". nesne", true) > 0 }
            val n = described(". nesne", true)
            compose.onNode(hasText("$n") and hasClickAction()).performClick()
            if (r < 5) compose.waitUntil(15_000) { described("Tur ${r + 1}/5") > 0 }
        }
        waitForText("Harikasın!")
        val m = { app.progress.state.value["modules"]?.jsonObject?.get(PRESCHOOL)?.jsonObject }
        waitFor { m()?.get("plays")?.jsonPrimitive?.long == 1L }
        assertTrue(m()!!["bestScore"]!!.jsonPrimitive.long > 0)
    }
}
