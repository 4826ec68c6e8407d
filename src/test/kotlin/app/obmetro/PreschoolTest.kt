/*
 * Drives the preschool puzzle games through the Compose UI as a signed-in user, then checks the
 * counters saved in progress for the PRESCHOOL module. Each test opens the games menu and plays
 * five rounds, finding the right targets from content descriptions. After each answer it waits for
 * the next round label. The helpers count nodes instead of asserting on them, so the polling loops
 * never fail just because a node is not there yet.
 */
package app.obmetro

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.obmetro.data.PRESCHOOL
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Test

class PreschoolTest : AppTest() {
    /**
     * Waits for the text before acting, then scrolls to and clicks the first match, so a label
     * shown twice resolves to its first node.
     */
    private fun tap(text: String) {
        waitForText(text)
        compose.onAllNodesWithText(text)[0].performScrollTo().performClick()
    }

    /**
     * Returns a count rather than asserting, so waitUntil can poll it; no match gives 0.
     */
    private fun described(d: String, sub: Boolean = false) =
        compose.onAllNodesWithContentDescription(d, substring = sub).fetchSemanticsNodes().size

    /**
     * Reads progress["modules"][PRESCHOOL][key] as a Long; a missing level anywhere on that path
     * gives null, so waitFor keeps polling until the session is saved.
     */
    private fun stat(key: String) =
        app.progress.state.value["modules"]?.jsonObject?.get(PRESCHOOL)?.jsonObject?.get(key)?.jsonPrimitive?.long

    /** Five counting rounds from the tile grid, each answered right at once: a star a round, 5/5 saved as 100. */
    @Test fun countingGameRunsFiveRoundsAndSavesTheSession() {
        signedIn(); launch()
        tap("Okul Öncesi Bulmacalar"); waitForText("Bir oyun seç!"); tap("Sayılar")
        for (r in 1..5) {
            // Waits for both the round label and the objects, since a new round's objects may
            // appear after its label.
            compose.waitUntil(15_000) { described("Tur $r/5") > 0 && described(". nesne", true) > 0 }
            // The right answer is the number of objects described with ". nesne": for example,
            // three objects means tapping "3".
            val n = described(". nesne", true)
            // Requiring a click action limits the match to clickable nodes showing that number.
            compose.onNode(hasText("$n") and hasClickAction()).performClick()
            // The fifth round has no following label, so only rounds 1 to 4 wait for the next one.
            if (r < 5) compose.waitUntil(15_000) { described("Tur ${r + 1}/5") > 0 }
        }
        waitForText("Harikasın!"); compose.onNodeWithText("5/5").assertExists()
        waitFor { stat("plays") == 1L }
        // Five rounds all answered right give 5 of 5, saved as bestScore 100.
        assertEquals(100L, stat("bestScore"))
    }

    /** A shape game with one wrong slot in its first round: that round earns no star and reaches Adaptive as wrong, the clean ones earn theirs. */
    @Test fun shapeRoundWithAMistakeEarnsNoStar() {
        signedIn(); launch()
        tap("Okul Öncesi Bulmacalar"); waitForText("Bir oyun seç!"); tap("Şekiller")
        val click = { d: String -> compose.onNodeWithContentDescription(d).performScrollTo().performClick() }
        for (r in 1..5) {
            compose.waitUntil(15_000) { described("Tur $r/5") > 0 && described(" parçası", true) > 0 }
            // Piece names are read from the nodes' content descriptions; a piece's slot carries
            // the same description with "parçası" replaced by "yuvası".
            val pieces = compose.onAllNodesWithContentDescription(" parçası", substring = true).fetchSemanticsNodes()
                .map { it.config[SemanticsProperties.ContentDescription][0] }
            // In round 1 only, the first piece is first tried on the second piece's slot; the loop
            // below then places every piece correctly.
            if (r == 1) { click(pieces[0]); click(pieces[1].replace("parçası", "yuvası")) }
            for (p in pieces) { click(p); click(p.replace("parçası", "yuvası")) }
            if (r < 5) compose.waitUntil(15_000) { described("Tur ${r + 1}/5") > 0 }
        }
        waitForText("Harikasın!"); compose.onNodeWithText("4/5").assertExists()
        waitFor { stat("plays") == 1L }
        // One flawed round out of five gives correct 4, wrong 1 and bestScore 80, which is 4 of 5
        // as a percentage.
        assertEquals(listOf(4L, 1L, 80L), listOf(stat("correct"), stat("wrong"), stat("bestScore")))
    }
}
