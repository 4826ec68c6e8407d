package app.obmetro

import app.obmetro.data.finishSession
import app.obmetro.data.markStoryDone
import app.obmetro.data.endings
import app.obmetro.data.storiesDone
import app.obmetro.domain.AnswerSample
import app.obmetro.domain.BankItem
import app.obmetro.domain.arithmetic
import app.obmetro.domain.nextLevel
import app.obmetro.domain.pickSession
import app.obmetro.domain.reviewCard
import app.obmetro.domain.seeded
import app.obmetro.ui.booklet.BItem
import app.obmetro.ui.booklet.bookletCount
import app.obmetro.ui.booklet.bookletItems
import app.obmetro.ui.booklet.scoreBooklet
import app.obmetro.ui.booklet.toggleMark
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the game jobs rest on, without the app. */
class GameRulesTest {
    private val day = 24L * 60 * 60 * 1000

    /** Booklet: net = right − wrong/4 (may go negative), a re-tapped mark is taken back; 20 a booklet, a rest of 5+ makes one more. */
    @Test fun bookletScoringAndSplitting() {
        val items = List(10) { BItem("$it", "q$it", null, listOf("a", "b", "c", "d"), it % 4, null) }
        var optic = List<Int?>(10) { null }
        for (i in 0 until 3) optic = toggleMark(optic, i, i % 4)          // 3 right
        for (i in 3 until 8) optic = toggleMark(optic, i, (i + 1) % 4)    // 5 wrong
        optic = toggleMark(optic, 0, 0)                                   // taken back: blank
        val s = scoreBooklet(items, optic)
        assertEquals(listOf(2, 5, 3), listOf(s.correct, s.wrong, s.blank))
        assertEquals(0.75, s.net, 1e-9)
        assertEquals(-1.0, scoreBooklet(items.take(4), listOf(1, 2, 3, 0)).net, 1e-9)
        assertEquals(listOf(0, 1, 1, 2, 3), listOf(0, 7, 24, 44, 45).map { bookletCount(it) })
        // The last booklet takes the whole rest; questions with an image or under 3 wrong choices are left out.
        val bank = List(44) { BankItem("s$it", "c$it", listOf("x", "y", "z")) } +
            BankItem("img", "c", listOf("x", "y", "z"), show = "gorseller/kare.svg") + BankItem("few", "c", listOf("x"))
        assertEquals(listOf(20, 24, 0), (0..2).map { bookletItems(bank, it).size })
        assertEquals("s43", bookletItems(bank, 1).last().q)
    }

    /** Spaced repetition: right moves a box up (to at most 5), wrong back to box 1, due now; sessions take due, then unseen, then the rest. */
    @Test fun cardBoxesAndSessionOrder() {
        val now = 1_000_000_000L
        val first = reviewCard(null, true, now)
        assertEquals(2L, first["box"]!!.jsonPrimitive.long); assertEquals(now + day, first["due"]!!.jsonPrimitive.long)
        var c = first
        repeat(5) { c = reviewCard(c, true, now) }
        assertEquals(5L, c["box"]!!.jsonPrimitive.long); assertEquals(6L, c["seen"]!!.jsonPrimitive.long)
        val miss = reviewCard(c, false, now)
        assertEquals(1L, miss["box"]!!.jsonPrimitive.long); assertEquals(now, miss["due"]!!.jsonPrimitive.long)
        val states = JsonObject(mapOf(
            "later" to reviewCard(null, true, now - 1), "dueHigh" to reviewCard(reviewCard(null, true, now - 3 * day), true, now - 3 * day),
            "dueLow" to reviewCard(null, false, now - 5),
        ))
        assertEquals(listOf("dueLow", "dueHigh", "new", "later"), pickSession(listOf("later", "new", "dueHigh", "dueLow"), states, 10, now))
        assertEquals(listOf("dueLow", "dueHigh"), pickSession(listOf("later", "new", "dueHigh", "dueLow"), states, 2, now))
    }

    /** Duel: every question offers its answer among 4 distinct non-negative choices; the level rises on 6 fast right answers, falls at 3 of 6. */
    @Test fun duelQuestionsAndLevels() {
        val rng = seeded(7)
        for (level in 1..5) repeat(200) {
            val q = arithmetic(rng, level)
            assertTrue(q.text, q.answer in q.options && q.options.toSet().size == 4 && q.options.all { it >= 0 })
        }
        val fast = List(6) { AnswerSample(true, 2000) }
        assertEquals(3, nextLevel(2, fast)); assertEquals(5, nextLevel(5, fast))
        assertEquals(2, nextLevel(2, fast.take(5)))
        assertEquals(2, nextLevel(2, List(6) { AnswerSample(true, 9000) }))
        assertEquals(1, nextLevel(2, List(6) { AnswerSample(it < 3, 1000) }))
        assertEquals(2, nextLevel(2, List(6) { AnswerSample(it < 4, 1000) }))
    }

    /** Story endings: each story and ending is kept once; a session adds a play and keeps the best score. */
    @Test fun storyEndingsAndSessions() {
        var p = JsonObject(emptyMap())
        p = p.markStoryDone("s", "a").finishSession(2, module = "stories")
        p = p.markStoryDone("s", "a").markStoryDone("s", "b").finishSession(1, module = "stories")
        assertEquals(listOf("s"), p.storiesDone); assertEquals(listOf("s:a", "s:b"), p.endings)
        val m = p["modules"]!!.jsonObject["stories"]!!.jsonObject
        assertEquals(2L, m["plays"]!!.jsonPrimitive.long); assertEquals(2L, m["bestScore"]!!.jsonPrimitive.long)
    }
}
