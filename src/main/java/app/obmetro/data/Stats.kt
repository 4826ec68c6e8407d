/*
 * Derives a learner's progress figures from a JSON progress record: per-module totals, level from
 * XP, day streaks, weekly seconds, the daily screen-time check, badges, module rows and
 * per-subject mastery reports. Most members are extensions on JsonObject that read nested sections
 * such as "modules", "days", "lessons", and the cards, stories and exams data. Day-based functions
 * share the "days" map, keyed by ISO date strings with seconds as values. report() narrows the
 * catalog to started grades, then hands each one to reportOf().
 */
package app.obmetro.data

import app.obmetro.domain.Catalog
import app.obmetro.domain.Grade
import app.obmetro.domain.stars
import app.obmetro.domain.testSize
import app.obmetro.domain.topicsOf
import app.obmetro.domain.unitKey
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.SortedSet
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonObject

const val DAILY_GOAL_DEFAULT = 10

/** Choices in minutes. null = unlimited. */
val DAILY_LIMITS: List<Int?> = listOf(null, 15, 20, 30, 45, 60, 90)
val DAILY_GOALS: List<Int?> = listOf(null, 0, 5, 10, 15, 20, 30, 45, 60)

/**
 * Keys under "modules" paired with display names; this order fixes the order of moduleRows(), and
 * the explorer badge needs a play in each of these modules.
 */
private val MODULE_NAMES = listOf(
    "lessons" to "Dersler (Okul Öncesi - 4. Sınıf)",
    "math-duel" to "Matematik Düellosu",
    "word-cards" to "Kelime & Bilgi Kartları",
    "stories" to "Sesli Hikayeler",
    "preschool-puzzles" to "Okul Öncesi Bulmacalar",
)

/**
 * Shared by both shortDate overloads.
 */
private val DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/**
 * Level grows with the square root of XP: xp 0 gives level 1, xp 200 gives floor(sqrt(4)) + 1 = 3,
 * and xp 199 gives 2.
 */
fun levelFromXp(xp: Long): Int = floor(sqrt(xp / 50.0)).toInt() + 1
/**
 * Inverse of levelFromXp: the XP at which a level starts, for example level 3 gives 2 * 2 * 50 =
 * 200 and level 1 gives 0.
 */
fun xpForLevel(level: Int): Long = ((level - 1L) * (level - 1L)) * 50L

/**
 * Sums every entry under "modules", including keys that are not in MODULE_NAMES.
 */
val JsonObject.totals: Totals
    get() = obj("modules").keys.map { obj("modules").obj(it) }.let {
        Totals(
            it.sumOf { m -> m.long("plays") },
            it.sumOf { m -> m.long("correct") },
            it.sumOf { m -> m.long("wrong") },
            it.sumOf { m -> m.long("seconds") },
        )
    }

/** Calendar days with at least one second spent. */
private val JsonObject.activeDays: SortedSet<LocalDate>
    get() = obj("days").let { days ->
        days.keys.filter { days.long(it) > 0 }.map { LocalDate.parse(it) }.toSortedSet()
    }

/** Consecutive active days leading up to today (or yesterday, if today has no activity yet). */
fun JsonObject.dayStreak(today: LocalDate = LocalDate.now()): Int {
    val active = activeDays
    // Starting from yesterday when today has no seconds yet keeps an earlier run from showing as
    // broken before today's play; if neither day is active the result is 0.
    var day = if (today in active) today else today.minusDays(1)
    var streak = 0
    // Walks back one day at a time until a gap, for example active days on the 3rd, 4th and 5th
    // with today the 6th and inactive give 3.
    while (day in active) { streak++; day = day.minusDays(1) }
    return streak
}

/** The longest run of consecutive active days, ever. */
fun JsonObject.bestDayStreak(): Int {
    var best = 0
    var run = 0
    var prev: LocalDate? = null
    // activeDays is sorted ascending, so each date only needs comparing with the one before; dates
    // 1, 2, 4 give runs 1, 2, 1 and a best of 2, and no active days give 0.
    for (date in activeDays) {
        run = if (prev?.plusDays(1) == date) run + 1 else 1
        if (run > best) best = run
        prev = date
    }
    return best
}

/** Seconds spent on a given day. */
fun JsonObject.secondsOn(day: LocalDate): Long = obj("days").long(day.toString())

/** The last seven days (oldest first). */
fun JsonObject.lastWeek(today: LocalDate = LocalDate.now()): List<Pair<LocalDate, Long>> =
    (6L downTo 0L).map { today.minusDays(it) }.map { it to secondsOn(it) }

/** Whether today's screen-time limit has been reached. A null limit never does. */
fun JsonObject.timeUp(today: LocalDate = LocalDate.now()): Boolean {
    // The limit is in minutes and the stored time is in seconds, so a 15-minute limit is reached
    // at 900 seconds.
    val limit = dailyLimit ?: return false
    return secondsOn(today) >= limit * 60L
}

fun JsonObject.badges(): List<Badge> {
    val totals = totals
    val level = levelFromXp(xp)
    val streak = bestDayStreak()
    val lessons = obj("lessons").obj("best")
    val completedTests = obj("lessons").obj("tests")
    // A test key ("unit#i" or "unit/topic#i") counts as its unit, so each unit counts once.
    val units = lessons.keys + completedTests.keys.map { it.substringBefore('#').split('/').take(3).joinToString("/") }
    // The subject is the second path segment of a unit key, for example "g1/math/u3" gives "math";
    // a key with no slash counts as subject "".
    val subjects = units.map { it.split('/').getOrElse(1) { "" } }.toSet().size
    val perfect = obj("lessons").long("perfect")
    val bestStreak = long("bestStreak")
    val exams = exams
    // A card counts as mastered once its "box" is 4 or higher; entries that are not objects are
    // skipped.
    val mastered = cards.values.count { (it as? JsonObject)?.let { card -> card.long("box") >= 4 } == true }
    val reads = storiesDone.size
    val explored = MODULE_NAMES.all { (key, _) -> obj("modules").obj(key).long("plays") >= 1 }
    // A ratio of 0.9 or more qualifies, so 18 correct out of 20 earns it.
    val aceExam = exams.any { it.correct.toDouble() / it.total >= 0.9 }
    return listOf(
        Badge("first", "İlk Oyun", "İlk turunu bitir", totals.plays >= 1),
        Badge("lesson1", "İlk Ders", "Bir ders ünitesi bitir", units.isNotEmpty()),
        Badge("perfect1", "Tam Puan", "Bir üniteyi hatasız bitir", perfect >= 1),
        Badge("games50", "50 Oyun", "50 oyun bitir", totals.plays >= 50),
        Badge("streak5", "5 Seri", "Üst üste 5 doğru yap", bestStreak >= 5),
        Badge("streak10", "10 Seri", "Üst üste 10 doğru yap", bestStreak >= 10),
        Badge("xp100", "100 Puan", "100 puan topla", xp >= 100),
        Badge("xp500", "500 Puan", "500 puan topla", xp >= 500),
        Badge("xp1000", "1000 Puan", "1000 puan topla", xp >= 1_000),
        Badge("xp5000", "5000 Puan", "5000 puan topla", xp >= 5_000),
        Badge("level5", "Seviye 5", "5. seviyeye ulaş", level >= 5),
        Badge("level10", "Seviye 10", "10. seviyeye ulaş", level >= 10),
        Badge("correct100", "100 Doğru", "Toplam 100 doğru cevap ver", totals.correct >= 100),
        Badge("correct1000", "1000 Doğru", "Toplam 1000 doğru cevap ver", totals.correct >= 1_000),
        Badge("day3", "3 Gün Üst Üste", "3 gün art arda çalış", streak >= 3),
        Badge("day7", "Haftanın Yıldızı", "7 gün art arda çalış", streak >= 7),
        Badge("day30", "Ay Boyu Azim", "30 gün art arda çalış", streak >= 30),
        Badge("lesson10", "10 Ünite", "10 farklı ünite bitir", units.size >= 10),
        Badge("subjects4", "Çok Yönlü", "4 farklı derste ünite bitir", subjects >= 4),
        Badge("perfect5", "Hatasız Beşli", "5 kez hatasız bitir", perfect >= 5),
        Badge("math100", "Matematik Yıldızı", "Matematik Düellosunda 100 doğru yap", obj("modules").obj("math-duel").long("correct") >= 100),
        Badge("reader", "Masal Dinleyici", "Bir hikayeyi bitir", reads >= 1),
        Badge("reader3", "Hikaye Kurdu", "3 farklı hikaye bitir", reads >= 3),
        Badge("endings5", "Son Avcısı", "5 farklı hikaye sonu bul", endings.size >= 5),
        Badge("cards", "Kart Ustası", "10 kartı ezberle", mastered >= 10),
        Badge("cards25", "Kelime Dehası", "25 kartı ezberle", mastered >= 25),
        Badge("explorer", "Kaşif", "Her bölümden bir oyun oyna", explored),
        Badge("exam1", "İlk Deneme", "Bir deneme sınavı bitir", exams.isNotEmpty(), true),
        Badge("exam5", "Sınav Kurdu", "5 deneme sınavı bitir", exams.size >= 5, true),
        Badge("exam90", "Sınav Şampiyonu", "Deneme sınavında %90 yap", aceExam, true),
        Badge("cleared10", "Hata Avcısı", "Hatalarım bölümünde 10 soruyu düzelt", cleared >= 10, true),
    )
}

/** Module rows with level + stats. */
fun JsonObject.moduleRows(): List<ModuleRow> = MODULE_NAMES.map { (key, name) ->
    val m = obj("modules").obj(key)
    // A stored level of 0, or no level, shows as 1.
    ModuleRow(name, m.long("level").coerceAtLeast(1), m.long("plays"), m.long("seconds"), m.long("correct"), m.long("wrong"))
}

/**
 * For each unit, every topic's test scores become fractions of that test's size; zero scores are
 * dropped, units left with no scores are omitted, and subjects left with no units are filtered out
 * at the end.
 */
private fun JsonObject.reportOf(grade: Grade): List<SubjectReport> = grade.subjects.map { subject ->
    val units = subject.units.mapNotNull { unit ->
        val key = unitKey(grade.id, subject.id, unit.id)
        val scores = topicsOf(unit).flatMapIndexed { ti, topic ->
            topicScores(key, unit, ti).mapIndexed { j, s -> s.toDouble() / testSize(topic, j) }
        }.filter { it > 0.0 }
        if (scores.isEmpty()) null else {
            // Averages the fractions, for example 8/10 and 5/10 give 0.65, which becomes 65.
            val pct = (scores.average() * 100).roundToInt()
            UnitReport(unit.title, pct, stars(pct, 100), quizStats(key))
        }
    }
    // Passes the subject's full unit count next to only the reported units, and gathers quiz stats
    // under the "grade/subject" prefix.
    SubjectReport(
        "${grade.title} ${subject.title}", subject.units.size, units,
        quizStats("${grade.id}/${subject.id}"),
    )
}.filter { it.units.isNotEmpty() }

/** Per-subject / per-unit mastery: best learn-test scores plus quiz stats. */
fun JsonObject.report(catalog: Catalog): List<SubjectReport> {
    val lessons = obj("lessons")
    // The grade id is the first segment of each "best" or "tests" key, so only grades with at
    // least one recorded lesson or test get a report.
    val started = (lessons.obj("best").keys + lessons.obj("tests").keys).map { it.substringBefore('/') }.toSet()
    return catalog.grades.filter { it.id in started }.flatMap { reportOf(it) }
}

/** Units under 70%, as "Subject: Unit". */
fun List<SubjectReport>.weakUnits(): List<String> =
    flatMap { r -> r.units.filter { it.percent < 70 }.map { "${r.title}: ${it.title}" } }

/** Epoch millis → "dd.MM.yyyy", in the given zone's local day. */
fun shortDate(ms: Long, zone: ZoneId = ZoneId.systemDefault()): String =
    Instant.ofEpochMilli(ms).atZone(zone).format(DATE)

/** ISO-8601 instant → local day as "dd.MM.yyyy", or null if missing or unparseable. */
fun shortDate(iso: String?, zone: ZoneId = ZoneId.systemDefault()): String? =
    iso?.let { runCatching { shortDate(Instant.parse(it).toEpochMilli(), zone) }.getOrNull() }
