package app.obmetro.data

import java.lang.Math.floorDiv
import java.lang.Math.floorMod
import java.time.LocalDate
import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Streak engine.
 *
 * A "played" day is a day with at least one completed test. Consecutive days build a streak.
 *
 * Timestamps are epoch-days (Long), matching java.time.LocalDate.toEpochDay().
 */

const val QUEST_XP = 10          // XP granted per claimed daily quest
const val SHIELD_DAYS = 7        // Streak freeze: 1 miss in this window is forgiven

/** Computes the streak from played days (epoch-days); days in the future are ignored. */
fun streakInfo(played: Collection<Long>, today: Long): StreakInfo {
    // The sorted set drops duplicate days, so several tests on one day count once.
    val days = played.filter { it <= today }.toSortedSet()
    var run = 0
    var best = 0
    var prev = Long.MIN_VALUE
    // Half of MIN_VALUE keeps prev + 1 - lastFreeze from overflowing, and it leaves the first
    // freeze available.
    var lastFreeze = Long.MIN_VALUE / 2

    for (d in days) {
        // Starting day, or consecutive play day: +1.
        if (run == 0 || d - prev - 1L == 0L) run++
        // Single missed day: forgiven when the last freeze lies at least SHIELD_DAYS back.
        else if (d - prev - 1L == 1L && (prev + 1L - lastFreeze) >= SHIELD_DAYS) {
            // Example: days 10, 11, 13 give a run of 3, with the freeze spent on day 12. A new gap
            // at day 15 is only 2 days later, so the run resets.
            run++
            lastFreeze = prev + 1L // freeze token consumed on the missed day
        } else run = 1            // otherwise reset and start a new streak
        prev = d
        best = max(best, run)
    }

    val hasAny = days.isNotEmpty()
    val alive = when {
        !hasAny -> false
        prev >= today - 1L -> true                              // played today or yesterday
        // This only checks that a freeze is available and does not record it.
        prev == today - 2L &&
            (today - 1L - lastFreeze) >= SHIELD_DAYS -> true    // yesterday missed but shielded
        else -> false
    }
    // A broken streak reports count 0 but keeps best.
    return StreakInfo(if (alive) run else 0, best, hasAny && prev == today)
}

/**
 * Must stay ascending for nextMilestone's firstOrNull to work.
 */
val STREAK_MILESTONES = listOf(3, 7, 14, 30)

/** Next milestone strictly above [count], or null once 30+ is reached. */
fun nextMilestone(count: Int): Int? = STREAK_MILESTONES.firstOrNull { c -> c > count }

/** A milestone is "reached" when count is exactly one — celebrated once when count lands on it. */
fun reachedMilestone(count: Int): Int? = STREAK_MILESTONES.firstOrNull { c -> c == count }

// ---- Daily quests (deterministic per day) ----

/** The three deterministic quests for a given day — derived from the date alone. */
fun questsFor(day: LocalDate): List<Quest> {
    val n = day.toEpochDay()
    // floorMod keeps the index in 0..3 for any day. The enum order decides which quest is dropped.
    // Example: day 20001 gives 1, which drops the second id.
    val skip = floorMod(n, 4L).toInt()
    return QuestId.values().filterIndexed { i, _ -> i != skip }
        .map { Quest(it, questTarget(n, it)) }
}

/** Derive an integer target in [2,3] or [15,25], keyed by day+id. */
private fun questTarget(n: Long, id: QuestId): Int = when (id) {
    // This alternates every 4 days. Example: n = 20004 gives 5001 % 2 = 1, so the target is 3.
    QuestId.TESTS -> (floorDiv(n, 4L) % 2L).toInt() + 2                 // 2–3 quizzes
    // Example: n = 20008 gives 2501 % 2 = 1, so the target is 25.
    QuestId.CORRECT -> (floorDiv(n, 8L) % 2L).toInt() * 10 + 15         // 15 or 25 correct
    QuestId.PCT80 -> 1                                                  // 1 set ≥80%
    QuestId.PERFECT -> 1                                                // 1 perfect run
}

/** Progress value reached. Never exceeds the target. */
fun questProgress(q: Quest, log: DayLog): Int {
    val raw = when (q.id) {
        QuestId.TESTS -> log.t                       // quizzes taken today
        QuestId.CORRECT -> log.c                     // correct answers today
        QuestId.PCT80 -> if (log.p >= 80) 1L else 0L
        QuestId.PERFECT -> if (log.p >= 100) 1L else 0L
    }
    return min(raw, q.target.toLong()).toInt()
}

fun questDone(q: Quest, log: DayLog): Boolean = questProgress(q, log) >= q.target

/** Immutable update: adds one quiz with the given result. */
fun DayLog.addTest(correct: Int, total: Int): DayLog {
    // Skipping total <= 0 avoids division by zero.
    if (total <= 0) return this
    // Example: 7 of 9 gives 77, and p keeps the best score of the day.
    val ok = max(0, correct)
    return DayLog(
        t + 1,
        c + ok,
        max(p, min(100, (ok * 100) / total).toLong())
    )
}

// ---- Quest store (persisted alongside progress) ----

/** The persisted quest bucket: per-date aggregates plus a per-(date,id) "XP claimed" flag. */
fun JsonObject.dayLog(day: LocalDate): DayLog {
    val q = obj("quests")
    val e = q.obj(day.toString())
    return DayLog(e.long("t"), e.long("c"), e.long("p"))
}

/** True when [id] was already claimed for [day] (its XP granted). */
fun JsonObject.claimedQuest(day: LocalDate, id: QuestId): Boolean =
    obj("questClaimed").long("$day:${id.key}") > 0

/** Records one completed test in the day's per-date aggregates. */
fun JsonObject.logTest(correct: Int, total: Int, day: LocalDate = LocalDate.now()): JsonObject {
    if (total <= 0) return this
    val next = dayLog(day).addTest(correct, total)
    // Merging into the existing entry keeps that day's other fields.
    val entry = obj("quests").obj(day.toString()) + mapOf(
        "t" to JsonPrimitive(next.t),
        "c" to JsonPrimitive(next.c),
        "p" to JsonPrimitive(next.p)
    )
    val quests = obj("quests") + (day.toString() to JsonObject(entry))
    return JsonObject(this + ("quests" to JsonObject(quests)))
}

/** Claims [id] when it's complete and unclaimed, granting [QUEST_XP] — once per day. */
fun JsonObject.claimQuest(id: QuestId, day: LocalDate = LocalDate.now()): JsonObject {
    // A quest that is not offered on that day cannot be claimed.
    val q = questsFor(day).firstOrNull { it.id == id } ?: return this
    if (claimedQuest(day, id) || !questDone(q, dayLog(day))) return this
    val claimed = obj("questClaimed") + ("$day:${id.key}" to JsonPrimitive(1L))
    return JsonObject(this + mapOf(
        "xp" to JsonPrimitive(xp + QUEST_XP),
        "questClaimed" to JsonObject(claimed)
    ))
}

/** Streak computed from full tests: days where at least one test was taken. */
fun JsonObject.testStreak(today: LocalDate = LocalDate.now()): StreakInfo {
    val q = obj("quests")
    // Only days with at least one test count. Keys that are not ISO dates are skipped below.
    val keys = q.keys.filter { q.obj(it).long("t") >= 1 }
    val playedDays = keys.mapNotNull { runCatching { LocalDate.parse(it).toEpochDay() }.getOrNull() }
    return streakInfo(playedDays, today.toEpochDay())
}
