package app.obmetro.domain

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max

const val BANK_UNIT = "soru-bankasi"
const val SESSION_LEN = 10
const val EXAM_LEN = 20
const val PROBE_LEN = 2
const val TESTS_PER_UNIT = 5

fun unitKey(grade: String, subject: String, unit: String) = "$grade/$subject/$unit"

/** bankası varsa banka soru sayısı, yoksa kayıtlı soru sayısı. */
fun bankSize(unit: Unit) = if (unit.bank.isNotEmpty()) unit.bank.size else unit.count
/** ünite; altında konu varsa konular, yoksa kendisi tek bölüm. */
fun topicsOf(unit: Unit): List<Unit> = if (unit.topics.isEmpty()) listOf(unit) else unit.topics

/** bankaları "ders/ünite[/konu]" yoluna göre ünitelere ve konulara yerleştirir;
 *  yolu bankada olmayan yaprak kendi bankasını korur. */
fun hydrate(grade: Grade, banks: Map<String, List<BankItem>>): Grade {
    fun fill(u: Unit, path: String): Unit =
        if (u.topics.isNotEmpty()) u.copy(topics = u.topics.map { fill(it, "$path/${it.id}") })
        else u.copy(bank = banks[path] ?: u.bank)
    return grade.copy(subjects = grade.subjects.map { s ->
        s.copy(units = s.units.map { fill(it, "${s.id}/${it.id}") })
    })
}

/** "ek-" ile başlayan konular ek konudur. */
fun isExtraTopic(id: String) = id.startsWith("ek-")

/** ünitenin bütün banka soruları; ek konular hariç. */
fun allBank(unit: Unit): List<BankItem> =
    if (unit.topics.isEmpty()) unit.bank
    else unit.topics.filter { !isExtraTopic(it.id) }.flatMap { it.bank }

/** konunun anahtarı. tek-bölüm ünitedeki tek konu için anahtar üniteyle aynıdır;
 *  gerçek konular "ÜNİTE/KONU" biçimindedir. */
fun topicKey(key: String, unit: Unit, topic: Unit) =
    if (unit.topics.isEmpty()) key else "$key/${topic.id}"

// ---------- SORU GETİRME ----------
// görsel gösterim: gorseller/<ad>.svg
private val IMAGE_SHOW = Regex("^gorseller/[\\w.-]+\\.svg$")
private val READABLE = Regex("[a-zçğıöşü]{3}", RegexOption.IGNORE_CASE)
fun isImageShow(s: String?) = s != null && IMAGE_SHOW.matches(s)
// okunabilir gösterim: görsel değil, 40 karakterden uzun, tek satır ve en az
// üç harflik bir kelime içeriyor.
fun readableShow(s: String?) = s != null && !isImageShow(s)
    && s.length > 40 && '\n' !in s && READABLE.containsMatchIn(s)

fun fromBank(rng: Rng, item: BankItem): Question {
    val choices = shuffle(rng, listOf(item.a) + item.w)
    return Question(item.q, choices, item.a, item.show, item.e, lang = item.lang)
}

/** bir sorunun ekrandaki biçimi (görsel+metin+sıralı şıklar); oturumda aynı
 *  sorunun iki kez yer almasını önlemek için kullanılır. */
private fun sessionKey(q: Question) =
    "${q.show ?: ""}|${q.q}|${q.choices.sorted().joinToString(",")}"

fun buildSession(unit: Unit, gen: ((Rng) -> Question)?, rng: Rng, len: Int = SESSION_LEN): List<Question> {
    if (!unit.generated)
        // Bank sessions are not de-duplicated and are shorter than len when the bank is smaller.
        return shuffle(rng, allBank(unit)).take(len).map { fromBank(rng, it) }
    if (gen == null) throw IllegalArgumentException("${unit.id} üreteci yok")
    val out = mutableListOf<Question>()
    val seen = hashSetOf<String>()
    var tries = 0
    // A generator with few distinct forms can return fewer than len questions. The cap is len*30
    // attempts, which is 300 for len 10.
    while (out.size < len && tries < len * 30) {
        tries++
        val q = gen(rng)
        // aynı biçim iki kez oturuma girmesin
        if (seen.add(sessionKey(q))) out.add(q)
    }
    return out
}

// ---------- DENEME (tüm üniteler) ----------
fun buildExam(gradeId: String, subject: Subject, rng: Rng, len: Int = EXAM_LEN): List<Question> {
    // dersin TÜM ünitelerinden dengeli sayıda soru çek
    val perUnit = ceil(len.toDouble() / subject.units.size).toInt()
    val pool = mutableListOf<Question>()
    subject.units.forEach { u ->
        val gen = GENERATORS[unitKey(gradeId, subject.id, u.id)]
        val sess = buildSession(u, gen, rng, perUnit)
        // examRows matches by this title, so units sharing a title merge their rows.
        pool.addAll(sess.map { it.copy(unit = u.title) })
    }
    return shuffle(rng, pool).take(len) // karıştır, uzunluğu tut
}

/** deneme sonucunu ünite başına toplam ve doğru sayısıyla döndürür.
 *  bir üniteden soru düşmemişse satır gösterilmez. */
fun examRows(subject: Subject, questions: List<Question>, wrong: List<Question>): List<ExamRow> =
    subject.units.map { u ->
        val total = questions.count { it.unit == u.title }
        ExamRow(u.title, total, total - wrong.count { it.unit == u.title })
    }.filter { it.total > 0 }

/** ünitenin oturum boyu: üreteçli ünitede SESSION_LEN; bankalı ünitede banka
 *  soru sayısı (ek konular hariç), en çok SESSION_LEN. */
fun unitSize(unit: Unit): Int =
    if (unit.generated) SESSION_LEN
    else minOf(if (unit.topics.isEmpty()) bankSize(unit) else topicsOf(unit).filter { !isExtraTopic(it.id) }.sumOf { bankSize(it) }, SESSION_LEN)

// ---------- YARDIMCILAR ----------
fun stars(best: Int, total: Int): Int {
    // With total 0 this is Infinity (3 stars) when best > 0, and NaN (0 stars) when best is 0.
    val r = best.toDouble() / total
    return when {
        // For example, 7 of 10 gives 0.7, which is 2 stars.
        r >= 0.9 -> 3; r >= 0.7 -> 2; r >= 0.5 -> 1; else -> 0
    }
}

/** dört sayısal şık: doğru olan + çeldiriciler.
 *  varsayılan çeldirici aralığı = cevabın %20'si (en az 2). */
fun numChoices(rng: Rng, ans: Int, spread: Int = max(2, floor(ans * 0.2 + 0.5).toInt()), min: Int = 0): List<String> {
    val set = linkedSetOf(ans)
    var guard = 0
    while (set.size < 4 && guard < 60) {
        guard++
        val d = randInt(rng, 1, spread) * (if (rng.next() < 0.5) -1 else 1)
        val c = ans + d
        // The default min of 0 keeps distractors non-negative.
        if (c >= min) set.add(c)
    }
    var k = 1
    // Fallback after 60 draws: ans+spread+k lies above every drawn candidate, so it never collides
    // and the loop always ends.
    while (set.size < 4) { set.add(ans + spread + k); k++ }
    return shuffle(rng, set.toList()).map { it.toString() }
}

/** minNominal: çeldiricilerin alt sınırı (ör. para sorularında en küçük geçerli değer). */
fun numQ(rng: Rng, q: String, ans: Int, show: String? = null, explain: String? = null, spread: Int? = null, minNominal: Int = 0) =
    Question(q, numChoices(rng, ans, spread ?: max(2, floor(ans * 0.2 + 0.5).toInt()), minNominal),
        ans.toString(), show, explain)

fun textQ(
    rng: Rng, q: String, ans: String, pool: List<String>, n: Int = 3,
    show: String? = null, explain: String? = null
): Question {
    // Removing ans and repeats keeps choices unique. A small pool yields fewer than n distractors,
    // and validQuestion needs at least one.
    val wrong = shuffle(rng, pool.distinct().filter { it != ans }).take(n)
    return Question(q, shuffle(rng, listOf(ans) + wrong), ans, show, explain)
}

/** yapısal geçerlilik kapısı: sorun varsa nedenini, yoksa null döndürür. */
fun validQuestion(x: Question): String? = when {
    x.q.isBlank() -> "boş soru"
    x.choices.size !in 2..4 -> "seçenek sayısı ${x.choices.size}"
    x.choices.toSet().size != x.choices.size -> "tekrarlanan seçenek"
    x.choices.count { it == x.answer } != 1 -> "cevap seçeneklerde yok"
    x.choices.any { it.isBlank() } -> "boş seçenek"
    else -> null
}

// ---------- TESTLER (konu bitirme mini testleri) ----------
/** bir konunun mini test sayısı: üreteçli konuda TESTS_PER_UNIT, bankalı konuda
 *  her 10 soruya bir test (en az 1). */
fun testsOf(unit: Unit): Int =
    if (unit.generated) TESTS_PER_UNIT else max(1, bankSize(unit) / 10)

/** konunun bankasından i. testin soruları: sırası test sayısına göre i'ye denk
 *  olanlar; her test farklı alt-küme, konu bütünüyle gezilir. */
fun testBank(unit: Unit, i: Int): List<BankItem> =
    unit.bank.filterIndexed { k, _ -> k % testsOf(unit) == i }

fun testSize(unit: Unit, i: Int): Int =
    if (unit.generated) SESSION_LEN else bankSize(unit) / testsOf(unit) + (if (i < bankSize(unit) % testsOf(unit)) 1 else 0)

fun testKey(key: String, i: Int) = "$key#$i"

// bir sorunun zorluğu: metin, gösterim ve cevaptaki en büyük sayı;
// sayı yoksa gösterim ve cevap uzunluklarının toplamı.
private val NUMS = Regex("\\d+")
fun hardness(q: Question): Double {
    val nums = NUMS.findAll("${q.q} ${q.show ?: ""} ${q.answer}").map { it.value.toDouble() }.toList()
    // For "12 + 7" with answer "19", the result is 19.
    return if (nums.isEmpty()) ((q.show ?: "").length + q.answer.length).toDouble() else nums.max()
}

/** üreteçten beş soru çekip zorluğa göre sıralar ve level. sıradakini verir. */
fun leveled(gen: (Rng) -> Question, level: Int): (Rng) -> Question {
    return { rng ->
        List(TESTS_PER_UNIT) { gen(rng) }
            .sortedBy { hardness(it) }[level]
    }
}

/** i. mini testi üret: üreteçli konuda i. zorluk düzeyindeki sorularla, eksik
 *  kalırsa düz üreteçle tekrarsız tamamlanır; üreteçsiz konuda bankanın
 *  i. bölümünden gelir. */
fun buildTest(unit: Unit, gen: ((Rng) -> Question)?, i: Int, rng: Rng): List<Question> {
    if (!unit.generated)
        return shuffle(rng, testBank(unit, i)).map { fromBank(rng, it) }
    if (gen == null) throw IllegalArgumentException("${unit.id} üreteci yok")
    val out = buildSession(unit, leveled(gen, i), rng).toMutableList()
    if (out.size < SESSION_LEN) {
        // düzeyli üreteç yetmedi: düz üreteçle, tekrarsız tamamla
        val seen = out.map(::sessionKey).toHashSet()
        for (q in buildSession(unit, gen, rng))
            if (out.size < SESSION_LEN && sessionKey(q) !in seen) out.add(q)
    }
    return out
}

/** bir konunun puanı girilmiş mini testlerinden en az bir yıldız alınanların sayısı. */
fun passedTests(topic: Unit, scores: List<Int>) = scores.withIndex().count { (i, s) ->
    stars(s, testSize(topic, i)) > 0
}

/** konu ancak TÜM mini testler geçildiğinde biter. */
fun topicDone(topic: Unit, scores: List<Int>) = passedTests(topic, scores) == testsOf(topic)

/** konunun yıldızı en zayıf testiyle: her testin yıldızının asgarisi. */
fun topicStars(topic: Unit, scores: List<Int>) = scores.withIndex().minOf { (i, s) ->
    stars(s, testSize(topic, i))
}

/** scores: konu başına mini test puanları. */
fun unitProgress(unit: Unit, scores: List<List<Int>>) = with(topicsOf(unit)) {
    // scores needs an entry for each topic, and topics must be non-empty for the minOf below.
    UnitProgress(indices.sumOf { passedTests(get(it), scores[it]) },
        sumOf { testsOf(it) },
        indices.minOf { topicStars(get(it), scores[it]) },
        scores.sumOf { sc -> sc.count { it > 0 } })
}

// ---------- YERLEŞTİRME SINAVI ----------
// ikili arama: ortadaki ünitenin iki sorusu da çözülürse üst yarıya, değilse
// alt yarıya geçilir; aralık kapanınca seviye bulunmuştur.
// soru bankası ünitesi yerleştirmeye katılmaz.
private fun placeable(subject: Subject): List<Unit> = subject.units.filter { it.id != BANK_UNIT }
fun placementStart(subject: Subject) = PlacementState(0, placeable(subject).size)
fun placementDone(s: PlacementState) = s.lo >= s.hi
/**
 * While lo < hi, the midpoint is in [lo, hi). With lo=0 and hi=5, unit 2 is probed; a pass gives
 * (3,5) and a fail gives (0,2).
 */
fun placementUnit(s: PlacementState) = (s.lo + s.hi) / 2
fun placementQuestions(gradeId: String, subject: Subject, s: PlacementState, rng: Rng): List<Question> {
    val u = placeable(subject)[placementUnit(s)]
    // Two questions per probe, matching placementStep's correct >= 2 threshold.
    return buildSession(u, GENERATORS[unitKey(gradeId, subject.id, u.id)], rng, PROBE_LEN)
}
/** iki soruyu da çözdüyse üst yarıya geç, aksi halde aralığı alt yarıya daralt. */
fun placementStep(s: PlacementState, correct: Int): PlacementState {
    val m = placementUnit(s)
    return if (correct >= PROBE_LEN) PlacementState(m + 1, s.hi) else PlacementState(s.lo, m)
}
/**
 * lo reaches the placeable count when every probed unit was passed, so it is clamped to the last
 * placeable index.
 */
fun placementResult(subject: Subject, s: PlacementState) = s.lo.coerceAtMost(placeable(subject).size - 1)
