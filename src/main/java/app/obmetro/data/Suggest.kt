package app.obmetro.data

import kotlinx.serialization.json.JsonObject

/* Within one subject's per-lesson stats: which lessons to point the learner at. Pure —
 * takes the topic keys and the quiz-stats map in. */

/** The bar for "the learner has been tested enough to call this weak": with fewer
 *  answers than this the score is noise, and it would be suggesting off two wrong
 *  taps. */
const val SUGGEST_MIN_ASKED = 5

/** Below this *percent* of correct (0..100) on a lesson with enough of a sample, the
 *  lesson reads as weak. */
const val SUGGEST_WEAK_BELOW = 80

/** How many lessons one hint names at most. */
const val SUGGEST_MAX = 3

/** The lessons worth pointing a learner at next: the measured-weak ones, worst first
 *  ranking — a 30 % topic outranks a 75 % one — with ties keeping `topicKeys` order,
 *  at most [SUGGEST_MAX] of them. None measured weak → the first untried topic;
 *  nothing weak and nothing untried → empty. */
fun suggestTopics(stats: Map<String, QuizStat>, topicKeys: List<String>): List<Suggestion> {
    // i keeps each topic's position in topicKeys, the tie-breaker when two weak lessons share a
    // pct.
    data class Row(val key: String, val i: Int, val asked: Long, val correct: Long) {
        /**
         * Truncating integer percent: 2 correct of 3 asked gives 66, and a lesson never asked
         * gives 0.
         */
        val pct: Int get() = if (asked == 0L) 0 else (correct * 100 / asked).toInt()
    }
    // A key missing from stats counts as untried; stats keys not in topicKeys are ignored.
    val rows = topicKeys.mapIndexed { i, c ->
        stats[c].let { Row(c, i, it?.asked ?: 0L, it?.correct ?: 0L) }
    }
    // The weak test cross-multiplies instead of using pct: 4 of 5 is exactly 80 % and not weak,
    // while 7 of 9 (700 < 720) is weak.
    val weak = rows
        .filter { it.asked >= SUGGEST_MIN_ASKED && it.correct * 100 < it.asked * SUGGEST_WEAK_BELOW }
        .sortedWith(compareBy({ it.pct }, { it.i }))
        .take(SUGGEST_MAX)
        .map { Suggestion(it.key, weak = true, pct = it.pct) }
    if (weak.isNotEmpty()) return weak
    // Only lessons with zero answers count as untried; ones with a few answers below the bar are
    // skipped.
    val untried = rows.firstOrNull { it.asked == 0L } ?: return emptyList()
    return listOf(Suggestion(untried.key, weak = false))
}

/** The per-lesson view of a progress blob: quiz key → tally. An entry that isn't an
 *  object reads as an empty tally, not as a crash. */
fun JsonObject.quizStatMap(): Map<String, QuizStat> =
    obj("lessons").obj("stats").mapValues { (_, v) ->
        val o = v as? JsonObject
        if (o != null) QuizStat(
            o.long("correct"), o.long("wrong"), o.long("blank"),
            o.long("seconds"), o.long("plays"),
        ) else QuizStat()
    }
