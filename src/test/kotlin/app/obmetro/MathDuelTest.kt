package app.obmetro

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.obmetro.data.MATH_DUEL
import app.obmetro.data.xp
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Test
import kotlin.math.sign

class MathDuelTest : AppTest() {
    private fun tap(text: String) {
        waitForText(text)
        compose.onAllNodesWithText(text)[0].performScrollTo().performClick()
    }

    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }.orEmpty()

    /** Value of a shown question such as "3 + 4", "12 ÷ 3" or "2 + 3 × 4" (multiplication first). */
    private fun solve(q: String): Int {
        val t = q.split(" ")
        val terms = mutableListOf(t[0].toInt()); val ops = mutableListOf<String>()
        for (i in 1 until t.size step 2) {
            val b = t[i + 1].toInt()
            when (t[i]) { "×" -> terms[terms.lastIndex] *= b; "÷" -> terms[terms.lastIndex] /= b; else -> { ops += t[i]; terms += b } }
        }
        return ops.foldIndexed(terms[0]) { i, acc, op -> if (op == "+") acc + terms[i + 1] else acc - terms[i + 1] }
    }

    /** Answer buttons of both pads: player two's four (the upper, turned pad) come first. */
    private fun buttons() = compose.onAllNodes(hasClickAction() and SemanticsMatcher("number") { it.text().matches(Regex("\\d+")) })

    /** Plays one round: [p2] and [p1] are what each player taps, in that order (true = right, false = wrong, null = nothing). */
    private fun round(n: Int, p2: Boolean?, p1: Boolean?) {
        waitForText("Tur $n/10")
        compose.waitUntil(5_000) { buttons().fetchSemanticsNodes().size == 8 }
        val q = compose.onAllNodes(SemanticsMatcher("question") { it.text().matches(Regex("\\d+( [+−×÷] \\d+)+")) })
            .fetchSemanticsNodes().first().text()
        val answer = solve(q)
        val nodes = buttons().fetchSemanticsNodes()
        fun pick(pad: Int, right: Boolean) {
            val i = (0 until 4).first { (nodes[pad * 4 + it].text() == "$answer") == right }
            buttons()[pad * 4 + i].performClick()
        }
        p2?.let { pick(0, it) }
        p1?.let { pick(1, it) }
    }

    /** A two-player duel of ten rounds: first right answer takes the round, a miss locks that player, player one's score is saved. */
    @Test fun twoPlayerDuelScoresAndSaves() {
        signedIn(); launch()
        tap("Matematik Düellosu"); tap("İki kişilik düello")
        round(1, p2 = false, p1 = true)   // player two misses, player one still takes the round
        round(2, p2 = true, p1 = null)    // player two is first
        round(3, p2 = false, p1 = false)  // both miss: nobody scores
        for (n in 4..10) round(n, p2 = null, p1 = true)
        waitForText("Oyuncu 1 kazandı!"); waitForText("Skor 8 - 1")
        val m = { app.progress.state.value["modules"]?.jsonObject?.get(MATH_DUEL)?.jsonObject }
        waitFor { m()?.get("plays")?.jsonPrimitive?.long == 1L }
        assertEquals(80L, m()!!["bestScore"]!!.jsonPrimitive.long)
    }

    /** Answer of a runner question: a table, a comparison ("3 + 4  ?  9" gives -1, shown as "<") or a logic one named by its hint among the screen's [texts]. */
    private fun answerOf(q: String, texts: String): Int = when {
        "  ?  " in q -> q.split("  ?  ").map(::solve).let { (a, b) -> (a - b).sign }
        q.startsWith("? ") -> q.split(" ").let { t -> if (t[1] == "+") t[4].toInt() - t[2].toInt() else t[4].toInt() / t[2].toInt() }
        ", " in q -> {
            val s = q.split(", "); val h = s.indexOf("?"); val a = s[0].toInt(); val b = s[1].toInt()
            when { "çarpılıyor" in texts -> (1..h).fold(a) { v, _ -> v * (b / a) }; "dönüşümlü" in texts -> s[4].toInt() + b - a; else -> a + h * (b - a) }
        }
        else -> solve(q)
    }

    private fun key(k: String) = compose.onAllNodes(hasClickAction() and hasText(k))[0].performScrollTo().performClick()

    /** Each runner mode plays ten questions with the third missed: each answer counted once, 5 XP a right one, 9 saved as the score, 7 as the best streak. */
    @Test fun runnerModesPlayToTheirResult() {
        signedIn(); launch()
        tap("Matematik Düellosu")
        val xp = app.progress.state.value.xp
        for (mode in listOf("Çarpım tablosu", "Büyük mü, küçük mü?", "Örüntüler")) {
            tap(mode)
            for (n in 1..10) {
                waitForText("Soru $n/10")
                val shown = compose.onAllNodes(SemanticsMatcher("text") { it.text().isNotEmpty() }).fetchSemanticsNodes().map { it.text() }
                val q = shown.first { it.matches(Regex("[?\\d].*[\\d?]")) }
                val right = answerOf(q, shown.joinToString())
                // No table or logic answer is 0; a comparison is missed with the sign after the right one.
                if ("  ?  " in q) key(listOf("<", "=", ">")[if (n == 3) (right + 2) % 3 else right + 1])
                else { (if (n == 3) "0" else "$right").forEach { key("$it") }; key("OK") }
            }
            waitForText("10 sorudan 9 doğru"); tap("Geri dön")
        }
        val m = { app.progress.state.value["modules"]?.jsonObject?.get(MATH_DUEL)?.jsonObject }
        waitFor { m()?.get("plays")?.jsonPrimitive?.long == 3L }
        assertEquals(9L, m()!!["bestScore"]!!.jsonPrimitive.long)
        assertEquals(27L to 3L, m()!!["correct"]!!.jsonPrimitive.long to m()!!["wrong"]!!.jsonPrimitive.long)
        assertEquals(7L, app.progress.state.value["bestStreak"]!!.jsonPrimitive.long)
        assertEquals(xp + 3 * 9 * 5, app.progress.state.value.xp)
    }
}
