package app.obmetro.data

import app.obmetro.domain.MAX_LEVEL
import app.obmetro.domain.MIN_LEVEL
import app.obmetro.domain.Question
import app.obmetro.domain.UnitProgress
import app.obmetro.domain.testKey
import app.obmetro.domain.testSize
import app.obmetro.domain.testsOf
import app.obmetro.domain.topicKey
import app.obmetro.domain.topicsOf
import java.security.MessageDigest
import java.time.LocalDate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Module ids. */
const val LESSONS = "lessons"
const val PRESCHOOL = "preschool-puzzles"
const val MATH_DUEL = "math-duel"
const val STORIES = "stories"
const val WORD_CARDS = "word-cards"

/** Lenient JSON for persistence. */
val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

/** The empty progress object. */
private val DEFAULT_STATE: JsonObject = json.parseToJsonElement(
    """{"v":1,"profile":null,"xp":0,"bestStreak":0,"modules":{},"days":{},"cards":{},"storiesDone":[],"endings":[],
    "lessons":{"grade":null,"best":{},"perfect":0,"mistakes":[],"cleared":0,"exams":[]},
    "settings":{"pinHash":null,"dailyLimitMin":null,"disabled":[],"sound":true,"voice":true}}"""
) as JsonObject

private val EMPTY_MODULE = json.parseToJsonElement(
    """{"plays":0,"correct":0,"wrong":0,"seconds":0,"bestScore":0,"level":1}"""
) as JsonObject

/**
 * Every call returns the same immutable instance. Edits go through `with`, which builds new
 * objects.
 */
fun defaultState(): JsonObject = DEFAULT_STATE

// ─── Pure progress helpers (safe on partial saves) ───

fun JsonObject.obj(key: String): JsonObject = this[key] as? JsonObject ?: JsonObject(emptyMap())
/**
 * Missing, non-primitive or non-numeric values all read as 0, and numeric strings such as "5"
 * parse. Callers cannot tell "absent" from 0.
 */
fun JsonObject.long(key: String): Long = (this[key] as? JsonPrimitive)?.longOrNull ?: 0L
/**
 * Numbers and booleans read as null. Only JSON strings count.
 */
fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
private fun JsonObject.arr(key: String): JsonArray = this[key] as? JsonArray ?: JsonArray(emptyList())
private infix fun JsonObject.with(entry: Pair<String, JsonElement>): JsonObject = JsonObject(this + entry)

/** Merge a (possibly partial) saved object over fresh defaults. */
fun normalize(s: JsonObject): JsonObject {
    val base = defaultState()
    // Saved keys replace top-level defaults. Only "lessons" and "settings" are merged one level
    // deeper, so a partial save still gets their missing subkeys. A non-object value there falls
    // back to the defaults.
    return JsonObject(base + s)
        .with("lessons" to JsonObject(base.obj("lessons") + s.obj("lessons")))
        .with("settings" to JsonObject(base.obj("settings") + s.obj("settings")))
}

val JsonObject.grade: String? get() = obj("lessons").str("grade")
fun JsonObject.best(key: String): Int = obj("lessons").obj("best").long(key).toInt()
val JsonObject.xp: Long get() = long("xp")
val JsonObject.child: Child?
    get() = (this["profile"] as? JsonObject)?.let {
        // A profile with no string name yields no child at all.
        Child(
            name = it.str("name") ?: return null,
            avatar = it.str("avatar") ?: "",
            frame = it.str("frame"),
            title = it.str("title"),
        )
    }
val JsonObject.rewardSeen: Int? get() = (this["rewardSeen"] as? JsonPrimitive)?.longOrNull?.toInt()
val JsonObject.dailyLimit: Int? get() = (obj("settings")["dailyLimitMin"] as? JsonPrimitive)?.longOrNull?.toInt()
val JsonObject.dailyGoal: Int? get() = (obj("settings")["dailyGoalMin"] as? JsonPrimitive)?.longOrNull?.toInt()

/**
 * Today's minutes goal: the parent's number if set, else the class plan, else 10.
 * 0 = off (a parent can opt out); the parent's screen-time limit caps it.
 */
fun JsonObject.goalMinutes(classGoal: Int? = null): Int {
    // A stored parent goal is used even when it is 0 or negative, which turns the goal off. A
    // class goal of 0 or less falls through to 10. Example: no parent goal, classGoal 0 gives 10.
    var goal = dailyGoal ?: classGoal?.takeIf { it > 0 } ?: DAILY_GOAL_DEFAULT
    if (goal <= 0) return 0
    // A limit of 0 or less is ignored. Example: goal 30 with limit 20 gives 20.
    dailyLimit?.takeIf { it > 0 }?.let { goal = minOf(goal, it) }
    return goal
}
val JsonObject.pinHash: String? get() = obj("settings").str("pinHash")
/** App display language — "tr" (default) or "en". */
val JsonObject.lang: String get() = if (obj("settings").str("lang") == "en") "en" else "tr"
fun JsonObject.setLang(lang: String): JsonObject =
    this with ("settings" to (obj("settings") with ("lang" to JsonPrimitive(if (lang == "en") "en" else "tr"))))
/** Voice read-aloud — on unless explicitly turned off. */
val JsonObject.voiceOn: Boolean get() = (obj("settings")["voice"] as? JsonPrimitive)?.content != "false"

private fun JsonObject.withLessons(fn: (JsonObject) -> JsonObject) =
    this with ("lessons" to fn(obj("lessons")))

private fun JsonObject.withModule(id: String, fn: (JsonObject) -> JsonObject): JsonObject {
    val modules = obj("modules")
    // An unseen module starts from zeroed counters at level 1.
    val current = modules[id] as? JsonObject ?: EMPTY_MODULE
    return this with ("modules" to (modules with (id to fn(current))))
}

fun JsonObject.setGrade(id: String) = withLessons { it with ("grade" to JsonPrimitive(id)) }
fun JsonObject.addXp(n: Int) = this with ("xp" to JsonPrimitive(xp + n))
fun JsonObject.setProfile(name: String, avatar: String) =
    this with ("profile" to JsonObject(obj("profile") + mapOf(
        "name" to JsonPrimitive(name.trim().take(16)),
        "avatar" to JsonPrimitive(avatar),
    )))

/** Wear an item on the child's profile under [key]. [id] null = off. */
fun JsonObject.equip(key: String, id: String?): JsonObject {
    val profile = obj("profile")
    // Passing null removes the key instead of storing null.
    val next = if (id == null) profile - key else profile + (key to JsonPrimitive(id))
    return this with ("profile" to JsonObject(next))
}

fun JsonObject.markRewardSeen(level: Int): JsonObject {
    val seen = rewardSeen ?: 0
    // rewardSeen only ever rises, so an older level cannot lower it.
    if (seen >= level) return this
    return this with ("rewardSeen" to JsonPrimitive(level))
}

/**
 * A null argument stores JSON null, which dailyLimit reads back as null.
 */
fun JsonObject.setDailyLimit(min: Int?) =
    this with ("settings" to (obj("settings") with ("dailyLimitMin" to JsonPrimitive(min))))

fun JsonObject.setDailyGoal(min: Int?) =
    this with ("settings" to (obj("settings") with ("dailyGoalMin" to JsonPrimitive(min))))

fun JsonObject.setPin(hash: String?) =
    this with ("settings" to (obj("settings") with ("pinHash" to JsonPrimitive(hash))))

/** Salted SHA-256 of the PIN, as lowercase hex. */
fun hashPin(pin: String): String {
    // The fixed prefix is prepended before hashing, so the stored hash changes if the prefix
    // changes. 32 bytes become 64 hex characters.
    val bytes = MessageDigest.getInstance("SHA-256").digest("obmetro:$pin".toByteArray())
    return bytes.joinToString("") { "%02x".format(it) }
}

fun JsonObject.setVoice(on: Boolean) =
    this with ("settings" to (obj("settings") with ("voice" to JsonPrimitive(on))))

/** The parent's opt-in for the weekly recap email. Default off. */
val JsonObject.weeklyEmail: Boolean
    get() = (obj("settings")["weeklyEmail"] as? JsonPrimitive)?.content == "true"
fun JsonObject.setWeeklyEmail(on: Boolean) =
    this with ("settings" to (obj("settings") with ("weeklyEmail" to JsonPrimitive(on))))

fun JsonObject.recordAnswer(ok: Boolean, module: String = LESSONS): JsonObject =
    withModule(module) { m ->
        val key = if (ok) "correct" else "wrong"
        m with (key to JsonPrimitive(m.long(key) + 1))
    }

fun JsonObject.setModuleLevel(module: String, level: Int): JsonObject =
    withModule(module) { m -> m with ("level" to JsonPrimitive(level)) }

/**
 * A missing level reads 0 and shows as 1. Stored values outside 1..5 are clamped on read only.
 */
fun JsonObject.moduleLevel(module: String): Int = obj("modules").obj(module).long("level").toInt().coerceIn(MIN_LEVEL, MAX_LEVEL)

fun JsonObject.finishSession(score: Int, streak: Int = 0, module: String = LESSONS): JsonObject =
    (this with ("bestStreak" to JsonPrimitive(maxOf(long("bestStreak"), streak.toLong()))))
        .withModule(module) { m ->
            (m with ("plays" to JsonPrimitive(m.long("plays") + 1)))
                .with("bestScore" to JsonPrimitive(maxOf(m.long("bestScore"), score.toLong())))
        }

fun JsonObject.addSeconds(sec: Long, today: LocalDate = LocalDate.now(), module: String = LESSONS): JsonObject {
    val key = today.toString()
    val days = obj("days")
    // Days are keyed by ISO date, for example 2024-03-05. Seconds add onto both that day and the
    // module.
    return (this with ("days" to (days with (key to JsonPrimitive(days.long(key) + sec)))))
        .withModule(module) { m -> m with ("seconds" to JsonPrimitive(m.long("seconds") + sec)) }
}

val JsonObject.cards: JsonObject get() = obj("cards")
/**
 * Shallow merge: each updated card replaces its whole stored entry.
 */
fun JsonObject.setCards(updates: JsonObject) = this with ("cards" to JsonObject(cards + updates))

private fun JsonObject.addDistinct(key: String, value: String): JsonArray {
    val arr = this[key] as? JsonArray ?: JsonArray(emptyList())
    return if (arr.contains(JsonPrimitive(value))) arr else JsonArray(arr + JsonPrimitive(value))
}

fun JsonObject.markStoryDone(storyId: String, endingId: String? = null): JsonObject {
    var next = this with ("storiesDone" to addDistinct("storiesDone", storyId))
    // Endings are stored as "storyId:endingId" and deduplicated like storiesDone.
    if (endingId != null) next = next with ("endings" to addDistinct("endings", "$storyId:$endingId"))
    return next
}

val JsonObject.storiesDone: List<String> get() = (this["storiesDone"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty()
val JsonObject.endings: List<String> get() = (this["endings"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty()

/** Modules the parent has switched off. */
val JsonObject.disabled: Set<String>
    get() = (obj("settings")["disabled"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }?.toSet().orEmpty()

fun JsonObject.setModuleEnabled(id: String, on: Boolean): JsonObject {
    val set = disabled
    val next = if (on) set - id else set + id
    return this with ("settings" to (obj("settings") with ("disabled" to JsonArray(next.map { JsonPrimitive(it) }))))
}

// ─── Exams & Mistakes — the progress document is the record. ─────────

/** Keep the kid's record bounded. */
private const val MAX_EXAMS = 20
private const val MAX_MISTAKES = 40

fun JsonObject.recordLesson(key: String, correct: Int, total: Int): JsonObject =
    withLessons { l ->
        val best = l.obj("best")
        (l with ("best" to (best with (key to JsonPrimitive(maxOf(best.long(key), correct.toLong()))))))
            .with("perfect" to JsonPrimitive(l.long("perfect") + if (correct == total) 1 else 0))
    }

/**
 * Questions match on the q and show fields only. Entries that are not objects never match.
 */
private fun same(e: JsonElement, q: Question): Boolean {
    val o = e as? JsonObject
    return o?.str("q") == q.q && o?.str("show") == q.show
}

fun JsonObject.recordMistake(q: Question): JsonObject = withLessons { l ->
    val enc = json.encodeToJsonElement(Question.serializer(), q)
    // The new copy goes to the front and any earlier copy is removed. Past MAX_MISTAKES the oldest
    // entries at the end are dropped.
    val kept = l.arr("mistakes").filter { !same(it, q) }
    l with ("mistakes" to JsonArray((listOf(enc) + kept).take(MAX_MISTAKES)))
}

fun JsonObject.clearMistake(q: Question): JsonObject = withLessons { l ->
    l.with("mistakes" to JsonArray(l.arr("mistakes").filter { !same(it, q) }))
        .with("cleared" to JsonPrimitive(l.long("cleared") + 1))
}

val JsonObject.mistakes: List<Question>
    get() = obj("lessons").arr("mistakes").mapNotNull {
        // Entries that fail to decode are skipped here but stay stored.
        runCatching { json.decodeFromJsonElement(Question.serializer(), it) }.getOrNull()
    }
val JsonObject.cleared: Long get() = obj("lessons").long("cleared")

/**
 * Log a test attempt and the practice calendar. Only the attempt (score, size, time) is stored,
 * never the generated question.
 */
fun JsonObject.recordExam(title: String, correct: Int, total: Int, at: Long = System.currentTimeMillis(), today: LocalDate = LocalDate.now()): JsonObject =
    withLessons { l ->
        val enc = json.encodeToJsonElement(ExamResult.serializer(), ExamResult(title, correct, total, at))
        // Newest first. Past MAX_EXAMS the oldest attempts are dropped.
        l with ("exams" to JsonArray((listOf(enc) + l.arr("exams")).take(MAX_EXAMS)))
    }.logTest(correct, total, today)

val JsonObject.exams: List<ExamResult>
    get() = obj("lessons").arr("exams").mapNotNull {
        runCatching { json.decodeFromJsonElement(ExamResult.serializer(), it) }.getOrNull()
    }

/**
 * Reset all progress to a fresh document, stamped with "resetAt" so the merge's reset-wins rule
 * lets the empty state overwrite the older history on both sides.
 */
fun resetAll(at: Long = System.currentTimeMillis()): JsonObject =
    defaultState() with ("resetAt" to JsonPrimitive(at))

fun JsonObject.recordTest(key: String, test: Int, correct: Int, total: Int, today: LocalDate = LocalDate.now()): JsonObject =
    withLessons { l ->
        val tests = l.obj("tests")
        val tk = testKey(key, test)
        (l with ("tests" to (tests with (tk to JsonPrimitive(maxOf(tests.long(tk), correct.toLong()))))))
            .with("perfect" to JsonPrimitive(l.long("perfect") + if (correct == total) 1 else 0))
    }.logTest(correct, total, today)

/** Roll a quiz play's counts into the per-subject stats. */
fun JsonObject.recordQuizStat(key: String, correct: Int, wrong: Int, blank: Int, seconds: Long): JsonObject =
    withLessons { l ->
        val stats = l.obj("stats")
        val cur = stats.obj(key)
        l with ("stats" to (stats with (key to (cur
            with ("correct" to JsonPrimitive(cur.long("correct") + correct))
            with ("wrong" to JsonPrimitive(cur.long("wrong") + wrong))
            with ("blank" to JsonPrimitive(cur.long("blank") + blank))
            with ("seconds" to JsonPrimitive(cur.long("seconds") + seconds))
            with ("plays" to JsonPrimitive(cur.long("plays") + 1))))))
    }

/** This curriculum's quiz stats — summed over its entries ('math' ⊇ 'math/fractions'). */
fun JsonObject.quizStats(prefix: String = ""): QuizStat {
    val stats = obj("lessons").obj("stats")
    // "math" matches "math" and "math/…" but not "mathx". An empty prefix sums everything.
    val rows = stats.filterKeys { prefix.isEmpty() || it == prefix || it.startsWith("$prefix/") }
        .values.map { it as? JsonObject ?: JsonObject(emptyMap()) }
    return QuizStat(
        correct = rows.sumOf { it.long("correct") },
        wrong = rows.sumOf { it.long("wrong") },
        blank = rows.sumOf { it.long("blank") },
        seconds = rows.sumOf { it.long("seconds") },
        plays = rows.sumOf { it.long("plays") },
    )
}

/** Best scores per test of one topic (0 = no entry yet), each capped at the test's size. */
fun JsonObject.topicScores(key: String, unit: app.obmetro.domain.Unit, t: Int): List<Int> {
    val topic = topicsOf(unit)[t]
    val k = topicKey(key, unit, topic)
    return List(testsOf(topic)) { i ->
        val stored = obj("lessons").obj("tests").long(testKey(k, i)).toInt()
        // The first test of the first topic also counts the lesson's best score.
        val size = testSize(topic, i)
        // Example: size 10, stored 6, lesson best 12 gives min(10, 12) = 10.
        if (t == 0 && i == 0) minOf(size, maxOf(stored, best(key))) else minOf(size, stored)
    }
}

/** The whole unit journey, built from the per-topic best scores. */
fun JsonObject.unitProgress(key: String, unit: app.obmetro.domain.Unit): UnitProgress =
    app.obmetro.domain.unitProgress(unit, topicsOf(unit).indices.map { topicScores(key, unit, it) })

/** Placement: the unit a kid chose to start at for [key] (null = hasn't answered). */
fun JsonObject.placement(key: String): String? = obj("lessons").obj("placement").obj(key).str("unit")

/** Placement: record the unit chosen for [key], timestamped for the per-entry-newest merge
 *  (see [newerEntries]). */
fun JsonObject.setPlacement(key: String, unit: String, at: Long = System.currentTimeMillis()): JsonObject =
    withLessons { l -> l with ("placement" to (l.obj("placement") with (key to JsonObject(mapOf(
        "unit" to JsonPrimitive(unit), "at" to JsonPrimitive(at)))))) }

// ─── Cloud merge: device/sign-in sync without clobbering either side ──

/** Union-merge two entry maps whose values carry an "at" timestamp: newer entry wins per key. */
private fun newerEntries(a: JsonObject, b: JsonObject): JsonObject =
    JsonObject((a.keys + b.keys).associateWith { k ->
        listOfNotNull(a[k], b[k]).maxBy { (it as? JsonObject)?.long("at") ?: 0L }
    })

/** Per-key max — both sides' history can only have grown. */
private fun maxMap(a: JsonObject, b: JsonObject): JsonObject =
    JsonObject((a.keys + b.keys).associateWith { k -> JsonPrimitive(maxOf(a.long(k), b.long(k))) })

/** Order-preserving set union for string arrays (storiesDone, endings). */
private fun union(a: JsonArray, b: JsonArray): JsonArray = JsonArray((a + b).distinct())

/** Per card, the later-seen entry wins (then the later due date, then the higher box). */
private fun newerCards(a: JsonObject, b: JsonObject): JsonObject =
    JsonObject((a.keys + b.keys).associateWith { k ->
        listOfNotNull(a[k], b[k]).map { it as? JsonObject ?: JsonObject(emptyMap()) }
            .maxWith(compareBy({ it.long("seen") }, { it.long("due") }, { it.long("box") }))
    })

/** Attempt log converges across devices: newest MAX_EXAMS by time, one entry per timestamp. */
private fun mergedExams(a: JsonArray, b: JsonArray): JsonArray {
    val seen = HashSet<Long?>()
    // Dedup runs before the sort, so on a shared "at" the entry from the first array (the newer
    // doc) is kept. Entries with no "at" all read as 0 and collapse to one, and non-objects share
    // the null key.
    return JsonArray((a + b).filter { seen.add((it as? JsonObject)?.long("at")) }
        .sortedByDescending { (it as? JsonObject)?.long("at") ?: 0L }.take(MAX_EXAMS))
}

/** The mistake review deck converges: when the newer doc has cleared more, the older doc's deck is
 *  dropped so a cleared question doesn't come back; otherwise both decks are joined. Entries are
 *  deduplicated by question and capped at MAX_MISTAKES. */
private fun mergedMistakes(newer: JsonObject, older: JsonObject): JsonArray {
    // If the newer doc has cleared more mistakes than the older one, the older deck is dropped
    // entirely so a cleared question cannot come back from the other device. Otherwise the decks
    // are joined, newer entries first.
    val extra = if (newer.long("cleared") > older.long("cleared")) emptyList() else older.arr("mistakes")
    val seen = HashSet<Pair<String?, String?>>()
    return JsonArray((newer.arr("mistakes") + extra).filter {
        val o = it as? JsonObject
        seen.add(o?.str("q") to o?.str("show"))
    }.take(MAX_MISTAKES))
}

/**
 * Merge the cloud doc into current local progress so progress only ever grows. A `resetAt` stamp
 * dominates its own lineage (neither side can undo a deliberate wipe), newer `savedAt` wins the
 * shell (grade/settings/lang), and the event histories max/union per key.
 */
fun mergeProgress(local: JsonObject, remote: JsonObject?): JsonObject {
    if (remote == null) return local
    val localReset = local.long("resetAt"); val remoteReset = remote.long("resetAt")
    // A wipe on this device beats any remote doc saved before it. Returning local whole keeps the
    // older remote history from being merged back into the fresh state.
    if (localReset > remote.long("savedAt")) return local // our wipe is newer — its empty state must win
    // The same rule the other way: a remote wipe newer than our last save replaces local
    // completely.
    if (remoteReset > local.long("savedAt")) return remote // their wipe is newer — pull the empty state
    // Equal savedAt keeps local as the newer side.
    val (newer, older) = if (local.long("savedAt") >= remote.long("savedAt")) local to remote else remote to local
    val nm = newer.obj("modules"); val om = older.obj("modules")
    val nl = newer.obj("lessons"); val ol = older.obj("lessons")
    // Each module counter takes the larger side rather than the sum, so plays made on both devices
    // since the last sync are not added together.
    val modules = JsonObject((nm.keys + om.keys).associateWith { k -> maxMap(nm.obj(k), om.obj(k)) })
    val merged = newer
        .with("profile" to ((newer["profile"] as? JsonObject) ?: older["profile"] ?: JsonNull)) // a profile on either side survives
        .with("xp" to JsonPrimitive(maxOf(newer.xp, older.xp)))
        .let { o -> listOfNotNull(newer.rewardSeen, older.rewardSeen).maxOrNull()?.let { o with ("rewardSeen" to JsonPrimitive(it)) } ?: o }
        .with("bestStreak" to JsonPrimitive(maxOf(newer.long("bestStreak"), older.long("bestStreak"))))
        .with("modules" to modules)
        .with("days" to maxMap(newer.obj("days"), older.obj("days")))
        .with("cards" to newerCards(newer.obj("cards"), older.obj("cards")))
        .with("storiesDone" to union(newer.arr("storiesDone"), older.arr("storiesDone")))
        .with("endings" to union(newer.arr("endings"), older.arr("endings")))
        .with("lessons" to ((nl with ("best" to maxMap(nl.obj("best"), ol.obj("best"))))
            .with("tests" to maxMap(nl.obj("tests"), ol.obj("tests")))
            .with("stats" to JsonObject((nl.obj("stats").keys + ol.obj("stats").keys).associateWith { k -> maxMap(nl.obj("stats").obj(k), ol.obj("stats").obj(k)) }))
            .with("placement" to newerEntries(nl.obj("placement"), ol.obj("placement")))
            .with("perfect" to JsonPrimitive(maxOf(nl.long("perfect"), ol.long("perfect"))))
            .with("cleared" to JsonPrimitive(maxOf(nl.long("cleared"), ol.long("cleared"))))
            .with("mistakes" to mergedMistakes(nl, ol))
            .with("exams" to mergedExams(nl.arr("exams"), ol.arr("exams")))))
    // Quests and claimed quests merge per key by max; left out when neither side has them.
    val nq = newer.obj("quests"); val oq = older.obj("quests")
    val nc = newer.obj("questClaimed"); val oc = older.obj("questClaimed")
    val withQuests = merged
        .let { if (nq.isEmpty() && oq.isEmpty()) it else it with ("quests" to JsonObject((nq.keys + oq.keys).associateWith { k -> maxMap(nq.obj(k), oq.obj(k)) })) }
        .let { if (nc.isEmpty() && oc.isEmpty()) it else it with ("questClaimed" to maxMap(nc, oc)) }
    // The larger reset stamp is carried forward, so the next merge can still apply the reset-wins
    // checks above.
    val mergedReset = maxOf(local.long("resetAt"), remote.long("resetAt")) // a wipe survives the merge
    return if (mergedReset > 0) withQuests with ("resetAt" to JsonPrimitive(mergedReset)) else withQuests
}
