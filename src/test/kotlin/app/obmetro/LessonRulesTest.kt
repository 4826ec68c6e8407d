package app.obmetro

import app.obmetro.data.QueuedReport
import app.obmetro.data.clearMistake
import app.obmetro.data.enqueueReport
import app.obmetro.data.defaultState
import app.obmetro.data.mistakes
import app.obmetro.data.recordMistake
import app.obmetro.data.recordTest
import app.obmetro.data.topicScores
import app.obmetro.data.json
import app.obmetro.domain.BankItem
import app.obmetro.domain.Catalog
import app.obmetro.domain.GENERATORS
import app.obmetro.domain.PlacementState
import app.obmetro.domain.Question
import app.obmetro.domain.Subject
import app.obmetro.domain.Unit
import app.obmetro.domain.buildExam
import app.obmetro.domain.buildTest
import app.obmetro.domain.examRows
import app.obmetro.domain.placementDone
import app.obmetro.domain.placementQuestions
import app.obmetro.domain.placementResult
import app.obmetro.domain.placementStart
import app.obmetro.domain.placementStep
import app.obmetro.domain.seeded
import app.obmetro.domain.stars
import app.obmetro.domain.testBank
import app.obmetro.domain.testSize
import app.obmetro.domain.testsOf
import app.obmetro.domain.validQuestion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** The rules the Lessons and Report-a-question jobs rest on (plain JUnit). */
class LessonRulesTest {
    private fun bank(n: Int, tag: String = "s") = List(n) { BankItem("$tag soru $it", "a$it", listOf("b$it", "c$it")) }

    /** Stars: ≥90% three, ≥70% two, ≥50% one. */
    @Test fun starsFollowTheThresholds() {
        assertEquals(listOf(3, 2, 2, 1, 0, 0), listOf(9, 8, 7, 5, 4, 0).map { stars(it, 10) })
    }

    /** A bank topic splits into tests of every tenth question, together the whole bank, sizes as testSize says;
     *  best scores keep the maximum and are read back per test. */
    @Test fun bankTestsCoverTheBankAndKeepTheBest() {
        val topic = Unit("t", "T", bank = bank(25))
        assertEquals(2, testsOf(topic))
        val tests = (0 until 2).map { testBank(topic, it) }
        assertEquals(topic.bank.toSet(), tests.flatten().toSet())
        assertEquals(listOf(13, 12), listOf(testSize(topic, 0), testSize(topic, 1)))
        val built = buildTest(topic, null, 1, seeded(3))
        assertEquals(tests[1].map { it.q }.toSet(), built.map { it.q }.toSet())
        built.forEach { assertNull(validQuestion(it)) }
        val p = defaultState().recordTest("1/x/u", 1, 9, 12).recordTest("1/x/u", 1, 4, 12)
        assertEquals(listOf(0, 9), p.topicScores("1/x/u", topic, 0))
    }

    /** Placement halves the range: both probe questions right moves up, else down; the bank unit is never probed,
     *  and passing everything lands on the last unit. */
    @Test fun placementSearchesTheUnits() {
        val units = listOf("a", "b", "c", "d", "soru-bankasi").map { Unit(it, it.uppercase(), bank = bank(3, it)) }
        val subject = Subject("m", "M", "", units)
        var s = placementStart(subject)
        assertEquals(PlacementState(0, 4), s)
        assertTrue(placementQuestions("1", subject, s, seeded(1)).all { it.q.startsWith("c ") })
        assertEquals(2, placementQuestions("1", subject, s, seeded(1)).size)
        s = placementStep(s, 2) // passed c → (3,4)
        assertEquals(PlacementState(3, 4), s)
        s = placementStep(s, 1) // failed d → (3,3)
        assertTrue(placementDone(s))
        assertEquals(3, placementResult(subject, s))
        var all = placementStart(subject)
        while (!placementDone(all)) all = placementStep(all, 2)
        assertEquals(3, placementResult(subject, all))
    }

    /** The exam draws from every unit, and the per-unit rows count right answers. */
    @Test fun examMixesUnitsAndScoresPerUnit() {
        val units = listOf("a", "b").map { Unit(it, it.uppercase(), bank = bank(15, it)) }
        val subject = Subject("m", "M", "", units)
        val exam = buildExam("1", subject, seeded(5))
        assertEquals(20, exam.size)
        assertEquals(mapOf("A" to 10, "B" to 10), exam.groupingBy { it.unit!! }.eachCount())
        val wrong = exam.filter { it.unit == "A" }.take(3)
        assertEquals(listOf(10 to 7, 10 to 10), examRows(subject, exam, wrong).map { it.total to it.right })
    }

    /** A mistake is kept once (newest first) and cleared when answered right. */
    @Test fun mistakesDedupAndClear() {
        val q1 = Question("2 + 2?", listOf("4", "5"), "4")
        val q2 = Question("3 + 3?", listOf("6", "7"), "6")
        val p = defaultState().recordMistake(q1).recordMistake(q2).recordMistake(q1)
        assertEquals(listOf(q1, q2), p.mistakes)
        assertEquals(listOf(q2), p.clearMistake(q1).mistakes)
    }

    /** Every generator gives well-formed questions, and the arithmetic ones give the right answer. */
    @Test fun generatorsAnswerRight() {
        val op = Regex("""^(\d+) ([+−×÷]) (\d+) = \?$""")
        val missing = Regex("""^(\d+) ([+−]) \? = (\d+)$""")
        var checked = 0
        for ((key, gen) in GENERATORS) for (seed in 1..150) {
            val q = gen(seeded(seed))
            assertNull("$key seed $seed: $q", validQuestion(q))
            val show = q.show ?: continue
            op.matchEntire(show)?.destructured?.let { (a, o, b) ->
                val (x, y) = a.toInt() to b.toInt()
                val r = when (o) { "+" -> x + y; "−" -> x - y; "×" -> x * y; else -> x / y }
                assertEquals("$key: $show", r.toString(), q.answer); checked++
            }
            missing.matchEntire(show)?.destructured?.let { (a, o, c) ->
                val r = if (o == "+") c.toInt() - a.toInt() else a.toInt() - c.toInt()
                assertEquals("$key: $show", r.toString(), q.answer); checked++
            }
        }
        assertTrue(checked > 500)
    }

    /** The catalog lists each topic the generators register for the units it holds (placement and exams ask them). */
    @Test fun catalogListsEveryGeneratedTopic() {
        val catalog = json.decodeFromString(Catalog.serializer(), File("src/main/assets/catalog.json").readText())
        for (g in catalog.grades) for (s in g.subjects) for (u in s.units) {
            val key = "${g.id}/${s.id}/${u.id}/"
            val generated = GENERATORS.keys.filter { it.startsWith(key) }.map { it.removePrefix(key) }
            assertEquals(key, emptyList<String>(), generated - u.topics.map { it.id }.toSet())
        }
    }

    /** The offline queue keeps one report per question and at most 20, dropping the oldest. */
    @Test fun queueDedupsAndIsBounded() {
        var q = emptyList<QueuedReport>()
        for (i in 0 until 22) q = enqueueReport(q, QueuedReport("id$i", "{\"n\":$i}"))
        q = enqueueReport(q, QueuedReport("id21", "{\"n\":99}"))
        assertEquals((2 until 22).map { "id$it" }, q.map { it.id })
        assertEquals("{\"n\":21}", q.last().body)
    }
}
