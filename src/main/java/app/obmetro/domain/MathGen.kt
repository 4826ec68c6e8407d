/*
 * Builds the question generators for the primary-school maths topics and registers them under
 * path-like keys in GENERATORS. Each generator is a function of the random source: it draws
 * numbers, names or emoji, then passes a prompt, the answer, optional display text and distractors
 * to numQ, textQ or the Question constructor. Parameterised builders such as add or roundTo fix
 * the number ranges for each grade. mix combines several generators by picking one per call, and
 * topicGens files each topic under "key/name" next to a mix of all of them. The word lists and
 * tables at file level are shared data, and several generators index them in parallel, so their
 * orders must stay aligned.
 */
package app.obmetro.domain

import kotlin.math.floor

/** Soru üreteci: tohumlu rastgele kaynaktan bir soru kurar. */
typealias QGen = (Rng) -> Question

/**
 * Emoji used as countable objects; pattern shuffles them and takes three, so this list must keep
 * at least three distinct entries.
 */
private val OBJECTS = listOf("🍎", "⭐", "🎈", "🐟", "🌸", "🚗", "🍓", "🐥", "⚽", "🧁")
/**
 * Names already carry the genitive suffix, so word problems place them directly before the count,
 * as in "Elif'in 5 balonu var".
 */
private val PEOPLE = listOf("Elif'in", "Ali'nin", "Can'ın", "Ayşe'nin", "Mert'in", "Zeynep'in", "Deniz'in", "Ece'nin")
/**
 * Each Item pairs a bare noun with its possessive form; word problems use the possessive after a
 * count and the bare noun after "daha".
 */
private val ITEMS = listOf(
    Item("balon", "balonu"), Item("kalem", "kalemi"), Item("misket", "misketi"),
    Item("çıkartma", "çıkartması"), Item("boncuk", "boncuğu"), Item("kitap", "kitabı")
)

// Verilen üreticilerden rastgele birini seçip çalıştırır.
private fun mix(vararg gens: QGen): QGen = { r -> r.pick(gens.asList())(r) }

/**
 * Repeats an emoji n times to draw a row of objects; n = 0 gives an empty string.
 */
private fun group(e: String, n: Int) = e.repeat(n)

/**
 * The first operand comes from min..max − min and the second from min..max − a, so the sum never
 * exceeds max and both addends are at least min. Example for add(1000, 50): a = 930 leaves b in
 * 50..70.
 */
private fun add(max: Int, min: Int = 0): QGen = { r ->
    val a = r.randInt(min, max - min); val b = r.randInt(min, max - a)
    numQ(r, "Toplama işleminin sonucu kaçtır?", a + b, "$a + $b = ?")
}

/**
 * The minuend starts at 5, or at max if max is smaller, and the subtrahend is at most a, so the
 * difference is never negative; a = 17, b = 17 gives 0.
 */
private fun sub(max: Int): QGen = { r ->
    val a = r.randInt(minOf(5, max), max); val b = r.randInt(0, a)
    numQ(r, "Çıkarma işleminin sonucu kaçtır?", a - b, "$a − $b = ?")
}

/**
 * minA lets a caller force a larger first factor: mul(99, 9, 11) multiplies a number from 11..99
 * by a single digit.
 */
private fun mul(maxA: Int, maxB: Int, minA: Int = 1): QGen = { r ->
    val a = r.randInt(minA, maxA); val b = r.randInt(1, maxB)
    numQ(r, "Çarpma işleminin sonucu kaçtır?", a * b, "$a × $b = ?")
}

/**
 * The dividend is built as divisor × quotient, so the division is always exact: d = 4, qt = 7
 * shows "28 ÷ 4 = ?" with answer 7.
 */
private fun div(maxDivisor: Int, maxQuot: Int, minDivisor: Int = 2): QGen = { r ->
    val d = r.randInt(minDivisor, maxDivisor); val qt = r.randInt(1, maxQuot)
    numQ(r, "Bölme işleminin sonucu kaçtır?", qt, "${d * qt} ÷ $d = ?")
}

/**
 * The answer is the hidden addend b, and a + b stays within max. Example: a = 8, b = 5 shows "8 +
 * ? = 13".
 */
private fun missingAdd(max: Int): QGen = { r ->
    val a = r.randInt(0, max); val b = r.randInt(0, max - a)
    numQ(r, "Soru işareti yerine hangi sayı gelmeli?", b, "$a + ? = ${a + b}")
}

/**
 * b ranges over 1..a, so the shown difference a − b lies between 0 and a − 1; a = 9, b = 4 shows
 * "9 − ? = 5" with answer 4.
 */
private fun missingSub(max: Int): QGen = { r ->
    val a = r.randInt(2, max); val b = r.randInt(1, a)
    numQ(r, "Soru işareti yerine hangi sayı gelmeli?", b, "$a − ? = ${a - b}")
}

/**
 * When both draws coincide, b moves one step so the two options differ, and it moves downward only
 * at the top of the range: a = b = 10 with max 10 gives b = 9. A coin flip decides whether the
 * larger or the smaller value is the answer.
 */
private fun compareNums(max: Int): QGen = { r ->
    val a = r.randInt(0, max); var b = r.randInt(0, max); if (b == a) b = if (a == max) a - 1 else a + 1
    val big = r.next() < .5
    Question(
        if (big) "Hangi sayı daha büyüktür?" else "Hangi sayı daha küçüktür?",
        r.shuffle(listOf(a.toString(), b.toString())), (if (big) maxOf(a, b) else minOf(a, b)).toString()
    )
}

/**
 * Draws until four distinct values are collected, so the range 0..max must hold at least four
 * numbers for the loop to end. Because the values are distinct, there is exactly one largest and
 * one smallest, and a coin flip picks which one is asked for.
 */
private fun smallestOf(max: Int): QGen = { r ->
    val set = LinkedHashSet<Int>(); while (set.size < 4) set.add(r.randInt(0, max)); val arr = set.toList()
    val big = r.next() < .5
    Question(
        if (big) "En büyük sayı hangisidir?" else "En küçük sayı hangisidir?",
        r.shuffle(arr).map { it.toString() }, (if (big) arr.max() else arr.min()).toString()
    )
}

/**
 * n is drawn from 1..max − 1 so both n − 1 and n + 1 stay within 0..max; n = 1 asked for the
 * number before gives 0.
 */
private fun nextPrev(max: Int): QGen = { r ->
    val n = r.randInt(1, max - 1); val after = r.next() < .5
    val t = "$n sayısından " + (if (after) "hemen sonra" else "hemen önce") + " hangi sayı gelir?"
    numQ(r, t, if (after) n + 1 else n - 1, null, null, 2)
}

/**
 * start is a multiple of the chosen step no larger than maxStart, and four terms are shown.
 * Example: s = 5 and start 10 show "10, 15, 20, 25, ?" with answer 5 × 4 + 10 = 30. Every step
 * passed in must be a key of RITIM so the prompt gets its step word.
 */
private fun skipCount(steps: List<Int>, maxStart: Int): QGen = { r ->
    val s = r.pick(steps); val start = r.randInt(0, maxStart / s) * s
    val seq = (0..3).map { it * s + start }
    numQ(r, "${RITIM[s]} ritmik sayıyoruz. Sıradaki sayı hangisi?", s * 4 + start, "${seq.joinToString(", ")}, ?", null, s)
}

/**
 * Tens are n / 10 and ones are n % 10: for n = 47 the answers are 4 and 7. The callers here pass
 * 20 and 99, so n always has two digits.
 */
private fun tensOnes(max: Int): QGen = { r ->
    val n = r.randInt(10, max); val tens = r.next() < .5
    numQ(
        r, if (tens) "$n sayısında kaç onluk vardır?" else "$n sayısının birler basamağında kaç birlik vardır?",
        if (tens) n / 10 else n % 10, n.toString(), null, 2
    )
}

/**
 * One emoji is picked and repeated n times as the display; the answer is n.
 */
private fun countObjects(max: Int, min: Int = 1): QGen = { r ->
    val n = r.randInt(min, max)
    numQ(r, "Kaç tane var? Say bakalım!", n, group(r.pick(OBJECTS), n), null, 2)
}

/**
 * Each entry holds the shape name in the genitive, its side count and its corner count. Order
 * matters because shapeParts(k) uses only the first k entries, so shapeParts(3) covers triangle,
 * square and rectangle.
 */
private val SHAPE_FACTS = listOf(
    Triple("üçgenin", 3, 3), Triple("karenin", 4, 4), Triple("dikdörtgenin", 4, 4),
    Triple("beşgenin", 5, 5), Triple("altıgenin", 6, 6)
)

// Yalnızca listedeki ilk `shapes` şekilden soru sorar.
private fun shapeParts(shapes: Int = SHAPE_FACTS.size): QGen = { r ->
    val (name, sides, corners) = r.pick(SHAPE_FACTS.take(shapes)); val askSides = r.next() < .5
    numQ(r, "Bir $name kaç ${if (askSides) "kenarı" else "köşesi"} vardır?", if (askSides) sides else corners, null, null, 2)
}

/**
 * The target has the requested parity and the three distractors have the other one, so exactly one
 * option matches. Distractors go into a set until three distinct ones exist; for an even question
 * with max 100 they are odd numbers 1..101, since the filter lets max + 1 through.
 */
private fun evenOdd(max: Int): QGen = { r ->
    val even = r.next() < .5
    val fam = LinkedHashSet<Int>(); val target = r.randInt(0, max / 2) * 2 + (if (even) 0 else 1)
    while (fam.size < 3) { val v = r.randInt(0, max / 2) * 2 + (if (even) 1 else 0); if (v <= max + 1) fam.add(v) }
    Question(
        if (even) "Hangisi çift sayıdır?" else "Hangisi tek sayıdır?", r.shuffle(listOf(target) + fam).map { it.toString() },
        target.toString(), explain = "Birler basamağı 0, 2, 4, 6 veya 8 olan sayılar çifttir."
    )
}

/**
 * Integer power of ten by repeated multiplication; pow10(0) = 1, and pow10(5) = 100000 is the
 * largest value used here.
 */
private fun pow10(e: Int): Int { var r = 1; repeat(e) { r *= 10 }; return r }

/**
 * n has exactly `digits` digits, from 10^(digits−1) to 10^digits − 1, and pos selects a digit from
 * the right with d = (n / 10^pos) % 10. Example: n = 472 and pos = 1 give d = 7 in the tens place.
 * names has five entries, so digits must not exceed 5.
 */
private fun placeValue(digits: Int): QGen = { r ->
    val n = r.randInt(pow10(digits - 1), pow10(digits) - 1)
    val names = listOf("birler", "onlar", "yüzler", "binler", "on binler")
    val pos = r.randInt(0, digits - 1); val d = (n / pow10(pos)) % 10
    if (d == 0 || r.next() < .5) {
        // A zero digit always gets the digit question, because its place value would also be 0;
        // otherwise a coin flip chooses between the two question types.
        numQ(r, "$n sayısının ${names[pos]} basamağındaki rakam kaçtır?", d, n.toString(), null, 3)
    } else {
        // The place value is the digit times 10^pos: the 7 in the tens place of 472 is worth 70.
        val value = d * pow10(pos)
        // Distractors confuse the place value with the bare digit, the next place up, the next
        // place down and the whole number. For 472 with pos 1 this gives 7, 700, 7 and 472, and
        // any entry equal to the value is dropped.
        val wrong = listOf(d, d * pow10(pos + 1), d * pow10(maxOf(0, pos - 1)), n).filter { it != value }
        // distinct removes repeated distractors before four options are taken. In the ones place
        // the digit and its value coincide, so only three options remain: for 472 the value is 2
        // and the options are 2, 20 and 472.
        Question(
            "$n sayısında ${names[pos]} basamağındaki rakamın basamak değeri kaçtır?",
            r.shuffle((listOf(value) + wrong).distinct().take(4)).map { it.toString() }, value.toString(), n.toString()
        )
    }
}

// Tam yarıda kalan sayılar bir artırılır; böylece yuvarlama hep tek sonuçludur.
private fun roundTo(unit: Int, max: Int): QGen = { r ->
    var n = r.randInt(unit, max); if (n % unit == unit / 2) n++
    val rounded = floor(n.toDouble() / unit + 0.5).toInt() * unit
    val name = when (unit) {
        // Worked example for unit 10: n = 45 sits exactly halfway, becomes 46 and rounds to
        // floor(4.6 + 0.5) × 10 = 50. down is 40, so the options are 40, 50, 60 and 30.
        10 -> "onluğa"
        // For unit 100, n = 250 becomes 251 and rounds to 300, with options 200, 300, 400 and 100.
        // Any other unit, such as 1000 here, takes the last word.
        100 -> "yüzlüğe"
        else -> "bine"
    }
    val down = n / unit * unit; val below = maxOf(0, down - unit)
    Question(
        "$n sayısı en yakın $name yuvarlanırsa kaç olur?",
        r.shuffle(listOf(down, down + unit, unit * 2 + down, if (below == down) unit * 3 + down else below).distinct())
            .map { it.toString() },
        rounded.toString(), n.toString()
    )
}

/**
 * Hour numbers with their locative suffix, keyed 1..12 to match the hour drawn in clockWhole.
 */
private val LOC = mapOf(
    1 to "1'de", 2 to "2'de", 3 to "3'te", 4 to "4'te", 5 to "5'te", 6 to "6'da",
    7 to "7'de", 8 to "8'de", 9 to "9'da", 10 to "10'da", 11 to "11'de", 12 to "12'de"
)

/**
 * Step words for skip counting, keyed by step size; skipCount looks up its step here.
 */
private val RITIM = mapOf(2 to "İkişer", 3 to "Üçer", 4 to "Dörder", 5 to "Beşer", 10 to "Onar", 100 to "Yüzer")

// Birim dönüştürme: n büyük birim kaç küçük birim eder.
private fun scaled(bigUnit: String, smallUnit: String, factor: Int, maxN: Int): QGen = { r ->
    val n = r.randInt(2, maxN); numQ(r, "$n $bigUnit kaç $smallUnit eder?", n * factor, null, null, factor)
}

/**
 * Picks one fixed question–answer pair; the answer is a constant taken from the pair, not
 * computed.
 */
private fun conv(list: List<Pair<String, Int>>): QGen = { r ->
    val (q, a) = r.pick(list); numQ(r, q, a)
}

/**
 * A square is asked about when r.next() is below 0.4, and a rectangle otherwise.
 */
private fun perimeter(max: Int): QGen = { r ->
    if (r.next() < 0.4) {
        // The square's side comes from 2..max and its perimeter is 4a, so a = 6 gives 24.
        val a = r.randInt(2, max)
        numQ(
            r, "Bir kenarı $a cm olan karenin çevresi kaç santimetredir?", a * 4, null,
            "Karenin dört kenarı eşittir: çevre = 4 × kenar."
        )
    } else {
        // b is drawn from 2..a − 1, which keeps it strictly shorter than a so the long/short
        // wording holds; a = 7, b = 3 gives 2 × 10 = 20.
        val a = r.randInt(3, max); val b = r.randInt(2, a - 1)
        numQ(
            r, "Uzun kenarı $a cm, kısa kenarı $b cm olan dikdörtgenin çevresi kaç santimetredir?", (a + b) * 2, null,
            "Dikdörtgenin çevresi: 2 × (uzun kenar + kısa kenar)."
        )
    }
}

// Alan: a × b birim kareden oluşan bir dikdörtgen satır satır gösterilir.
private val area: QGen = { r ->
    val a = r.randInt(2, 6)
    val b = r.randInt(2, 5)
    val alan = a * b
    val satir = "🟦".repeat(a)
    numQ(
        r,
        "Bu şekil kaç birim kareden oluşur? Alanı kaç birim karedir?",
        alan,
        List(b) { satir }.joinToString("\n")
    )
}

// Açılar 5 derecenin katları.
// Soru ölçüyü sayı olarak verir, şıklar açı türleridir.
private val ANGLES = listOf("Dar açı", "Dik açı", "Geniş açı")
/**
 * kind indexes ANGLES directly, so the list order acute, right, obtuse must match the three
 * branches below. The options are always all three types in shuffled order.
 */
private val angle: QGen = { r ->
    val kind = r.randInt(0, 2)
    val deg = when (kind) {
        0 -> r.randInt(2, 17) * 5      // 10°–85° dar açı
        1 -> 90
        else -> r.randInt(19, 35) * 5  // 95°–175° geniş açı
    }
    val tur = ANGLES[kind]
    Question(
        "Ölçüsü $deg derece olan açı hangi açıdır?", r.shuffle(ANGLES), tur,
        show = "$deg°",
        explain = "90 dereceden küçükse dar, 90 ise dik, 90 ile 180 arasındaysa geniş açıdır."
    )
}

// Romen rakamları 1–20 aralığında sorulur.
private val ROMAN = listOf(10 to "X", 9 to "IX", 5 to "V", 4 to "IV", 1 to "I")
/**
 * Greedy conversion that appends each symbol as often as its value still fits: 14 becomes X then
 * IV, and 19 becomes X then IX. The table stops at 10, so it serves values up to 39.
 */
private fun toRoman(n: Int): String {
    var x = n; val b = StringBuilder()
    for ((v, s) in ROMAN) { while (x >= v) { b.append(s); x -= v } }
    return b.toString()
}
/**
 * Half the questions show a numeral and ask for its number; the other half give the number and ask
 * for the numeral.
 */
private val roman: QGen = { r ->
    val n = r.randInt(1, 20); val rom = toRoman(n)
    if (r.next() < .5) {
        numQ(r, "Bu Romen rakamı hangi sayıyı gösterir?", n, rom, null, 3)
    } else {
        // Distractors are the numerals of n ± 1, n ± 5 and n + 10, keeping only values in 1..30.
        // For n = 3 that gives II, IV, VIII and XIII, because −2 is dropped.
        val wrong = listOf(n - 1, n + 1, n + 5, n - 5, n + 10).filter { it in 1..30 }.distinct().map { toRoman(it) }
        textQ(r, "$n sayısı Romen rakamıyla nasıl yazılır?", rom, wrong)
    }
}

/**
 * The picture is one orange square followed by n − 1 white ones. For n = 2, the second distractor
 * uses 3 instead of n − 1, which would give 1/1.
 */
private val unitFraction: QGen = { r ->
    val n = r.randInt(2, 8)
    textQ(
        r, "Boyalı kısım bütünün kaçta kaçıdır?", "1/$n",
        listOf("1/${n + 1}", "1/${if (n == 2) 3 else n - 1}", "$n/1", "2/$n"), 3,
        "🟧" + "⬜".repeat(n - 1)
    )
}

/**
 * k of n squares are shaded, with k between 1 and n − 1. The complement distractor equals the
 * answer when k is half of n, as in 2/4, and the filter drops it.
 */
private val fractionShade: QGen = { r ->
    val n = r.randInt(3, 8); val k = r.randInt(1, n - 1)
    val ans = "$k/$n"
    val wrong = listOf("$n/$k", "${n - k}/$n", "$k/${n + 1}", "${k + 1}/$n").filter { it != ans }
    textQ(
        r, "Boyalı kısım bütünün kaçta kaçıdır?", ans, wrong, 3,
        "🟧".repeat(k) + "⬜".repeat(n - k)
    )
}

/**
 * Fraction words keyed by denominator; fractionOf picks its denominator only from these keys.
 */
private val FRACTION_WORD = mapOf(2 to "ikide", 3 to "üçte", 4 to "dörtte", 5 to "beşte", 10 to "onda")

/**
 * The whole is built as d × k, so the fraction is exact: d = 4, k = 6 asks for a quarter of 24,
 * with answer 6.
 */
private val fractionOf: QGen = { r ->
    val d = r.pick(listOf(2, 3, 4, 5, 10)); val k = r.randInt(1, 10)
    numQ(r, "${d * k} sayısının ${FRACTION_WORD[d]} biri kaçtır?", k, "${d * k} → 1/$d")
}

/**
 * Both fractions share denominator d. Equal numerators are forced apart, up by one unless a is
 * already d − 1, in which case down by one. With equal denominators, comparing the fractions
 * reduces to comparing a and c.
 */
private val fractionCompare: QGen = { r ->
    val d = r.randInt(3, 9); var a = r.randInt(1, d - 1); var c = r.randInt(1, d - 1)
    if (a == c) c = if (a == d - 1) a - 1 else a + 1
    if (c == 0) { a = 1; c = 2 }
    val big = r.next() < .5
    Question(
        if (big) "Hangi kesir daha büyüktür?" else "Hangi kesir daha küçüktür?",
        r.shuffle(listOf("$a/$d", "$c/$d")), "${if (big) maxOf(a, c) else minOf(a, c)}/$d",
        explain = "Paydaları eşit kesirlerde payı büyük olan kesir daha büyüktür."
    )
}

/**
 * a is at most d − 2 and c at most d − 1 − a, so the sum stays a proper fraction. Example: d = 8,
 * a = 3, c = 2 give 5/8, with distractors 5/16, 6/8 and 4/8.
 */
private val fractionAdd: QGen = { r ->
    val d = r.randInt(4, 12); val a = r.randInt(1, d - 2); val c = r.randInt(1, d - 1 - a)
    val s = a + c
    val ans = "$s/$d"
    val wrong = listOf("$s/${d * 2}", "${s + 1}/$d", "${maxOf(1, s - 1)}/$d").filter { it != ans }
    textQ(
        r, "Kesirlerin toplamı kaçtır?", ans, wrong, 3, "$a/$d + $c/$d = ?",
        "Paydalar eşitse paylar toplanır, payda aynı kalır."
    )
}

/**
 * kind 0 draws a numerator below d and kind 1 draws one from d + 1..d + 9, so the numerator never
 * equals d. The two option labels appear in a fixed order.
 */
private val fractionKind: QGen = { r ->
    val kind = r.randInt(0, 1); val d = r.randInt(2, 9)
    val n = if (kind == 0) r.randInt(1, d - 1) else r.randInt(d + 1, d + 9)
    Question(
        "Bu kesir hangi türdendir?", listOf("Basit kesir", "Bileşik kesir"),
        if (kind == 0) "Basit kesir" else "Bileşik kesir", "$n/$d",
        explain = "Payı paydasından küçük olan kesir basit, büyük olan bileşik kesirdir."
    )
}

// Geometri: cisimler ve şekiller.
private val SOLIDS = listOf(
    "Futbol topu" to "Küre", "Oyun zarı" to "Küp", "Konserve kutusu" to "Silindir",
    "Dondurma külahı" to "Koni", "Portakal" to "Küre", "Kibrit kutusu" to "Dikdörtgenler prizması"
)
/**
 * The options are the five solid names, and every answer in SOLIDS is one of them.
 */
private val solids: QGen = { r ->
    val (cisim, cevap) = r.pick(SOLIDS)
    val sec = listOf("Küre", "Küp", "Silindir", "Koni", "Dikdörtgenler prizması")
    textQ(r, "$cisim hangi geometrik cisme benzer?", cevap, sec)
}
/**
 * Name–emoji pairs. findShape offers all five emoji as options, so the emoji must stay distinct to
 * keep one correct answer.
 */
private val SHAPE_EMOJI = listOf("üçgen" to "🔺", "kare" to "🟥", "daire" to "🔵", "yıldız" to "⭐", "kalp" to "❤️")
private val findShape: QGen = { r ->
    val (n, e) = r.pick(SHAPE_EMOJI)
    textQ(r, "Hangisi $n?", e, SHAPE_EMOJI.map { it.second })
}

/**
 * a comes from 1..max − 1 and b from 1..max − a, so both counts are at least one and the total is
 * at most max.
 */
private fun wordAdd(max: Int): QGen = { r ->
    val who = r.pick(PEOPLE); val item = r.pick(ITEMS)
    val a = r.randInt(1, max - 1); val b = r.randInt(1, max - a)
    numQ(r, "$who ${a} ${item.possessive} var. ${b} ${item.noun} daha aldı. Şimdi kaç ${item.possessive} var?", a + b)
}

/**
 * b is at most a − 1, so at least one item is always left.
 */
private fun wordSub(max: Int): QGen = { r ->
    val who = r.pick(PEOPLE); val item = r.pick(ITEMS)
    val a = r.randInt(2, max); val b = r.randInt(1, a - 1)
    numQ(r, "$who ${a} ${item.possessive} vardı. ${b} tanesini arkadaşına verdi. Kaç ${item.possessive} kaldı?", a - b)
}

/**
 * Both factors start at 2, so no problem multiplies by 1.
 */
private fun wordMul(maxA: Int, maxB: Int): QGen = { r ->
    val a = r.randInt(2, maxA); val b = r.randInt(2, maxB)
    numQ(r, "Her kutuda $a kalem var. $b kutuda toplam kaç kalem vardır?", a * b)
}

/**
 * The total is d × qt, so the nuts split evenly: 4 friends getting 7 each show 28 nuts.
 */
private fun wordDiv(maxD: Int, maxQ: Int): QGen = { r ->
    val d = r.randInt(2, maxD); val qt = r.randInt(1, maxQ)
    numQ(r, "${d * qt} ceviz $d arkadaşa eşit paylaştırılıyor. Her arkadaş kaç ceviz alır?", qt)
}

/**
 * One coin emoji is shown per lira, so the answer equals the coin count.
 */
private val money1: QGen = { r ->
    val n = r.randInt(2, 9)
    numQ(r, "$n tane 1 liralık madeni para kaç lira eder?", n, "🪙".repeat(n), minNominal = 2)
}

// Saat başı: yelkovan 12'deyken saat, akrebin gösterdiği sayıdır.
private val clockWhole: QGen = { r ->
    // Saati 1–12 aralığına çevirir.
    fun wrap(x: Int) = ((x - 1) % 12 + 12) % 12 + 1
    val h = r.randInt(1, 12)
    Question("Akrep ${LOC[h]}, yelkovan 12'yi gösteriyor. Saat kaç?", r.shuffle(listOf(h, wrap(h + 1), wrap(h - 1), wrap(h + 6))).map { "Saat $it" }, "Saat $h", "🕒")
}

/**
 * nx is the following hour, with 12 wrapping to 1, so h = 12 offers 12.30, 12.00, 1.30 and 1.00.
 * The distractors mix up the current and next hour and the full and half hour.
 */
private val clockHalf: QGen = { r ->
    val h = r.randInt(1, 12); val nx = (h % 12) + 1
    Question("Akrep $h ile $nx arasında, yelkovan 6'yı gösteriyor. Saat kaç?", r.shuffle(listOf("$h.30", "$h.00", "$nx.30", "$nx.00")), "$h.30", "🕧")
}

/**
 * Runs one of three money questions per call. The number of 50-kuruş coins is even, from 2 to 8,
 * so n / 2 is a whole number of lira.
 */
private val money2: QGen = mix(
    { r -> numQ(r, "1 lira kaç kuruştur?", 100, minNominal = 50) },
    { r -> val n = r.randInt(1, 4) * 2; numQ(r, "$n tane 50 kuruş kaç lira eder?", n / 2, minNominal = 2) },
    { r ->
        val a = r.randInt(5, 40); val b = r.randInt(5, 40)
        // Each price lies in 5..40, so the total lies in 10..80.
        numQ(r, "$a liralık bir kitap ve $b liralık bir defter aldık. Toplam kaç lira ödedik?", a + b)
    }
)

/**
 * Weekdays starting from Monday; WEEK_ABL must keep the same order, because calendar indexes both
 * with one i.
 */
private val WEEK = listOf("Pazartesi", "Salı", "Çarşamba", "Perşembe", "Cuma", "Cumartesi", "Pazar")
private val MONTHS = listOf(
    "Ocak", "Şubat", "Mart", "Nisan", "Mayıs", "Haziran",
    "Temmuz", "Ağustos", "Eylül", "Ekim", "Kasım", "Aralık"
)
/**
 * Ablative forms, aligned index for index with WEEK.
 */
private val WEEK_ABL = listOf(
    "Pazartesiden", "Salıdan", "Çarşambadan", "Perşembeden", "Cumadan", "Cumartesiden", "Pazardan"
)
/**
 * Ablative forms, aligned index for index with MONTHS.
 */
private val MONTH_ABL = listOf(
    "Ocaktan", "Şubattan", "Marttan", "Nisandan", "Mayıstan", "Hazirandan",
    "Temmuzdan", "Ağustostan", "Eylülden", "Ekimden", "Kasımdan", "Aralıktan"
)

private val calendar: QGen = { r ->
    if (r.next() < .5) {
        val i = r.randInt(0, 6)
        // The answer wraps with % 7, so Pazar at index 6 is followed by Pazartesi; all seven days
        // are offered as options.
        textQ(r, "${WEEK_ABL[i]} sonra hangi gün gelir?", WEEK[(i + 1) % 7], WEEK)
    } else {
        val i = r.randInt(0, 11)
        // % 12 wraps Aralık around to Ocak, and all twelve months are options.
        textQ(r, "${MONTH_ABL[i]} sonra hangi ay gelir?", MONTHS[(i + 1) % 12], MONTHS)
    }
}

/**
 * Two counts come from 1..6 and are pushed apart when equal. The options are the emoji rows
 * themselves, and the answer is matched as the repeated string, which is unique because the counts
 * differ.
 */
private val moreLess: QGen = { r ->
    val e = r.pick(OBJECTS); val a = r.randInt(1, 6); var c = r.randInt(1, 6)
    if (a == c) c = if (a == 6) 5 else a + 1
    val more = r.next() < .5
    Question(
        if (more) "Hangisinde daha çok var?" else "Hangisinde daha az var?",
        r.shuffle(listOf(group(e, a), group(e, c))), group(e, if (more) maxOf(a, c) else minOf(a, c))
    )
}

// Eşya toplama (ana sınıfı): iki grup yan yana gösterilir.
private val objectAdd: QGen = { r ->
    val e = r.pick(OBJECTS); val a = r.randInt(1, 5); val b = r.randInt(1, 5)
    numQ(r, "Hepsi bir araya gelince kaç tane olur?", a + b, "${group(e, a)} + ${group(e, b)}", minNominal = 2)
}

// Örüntü devamı. İki kalıptan biri seçilir: AB (3 şekil içinden ilk ikisi
// yinelenir) ya da ABC (üç şekil yinelenir). Şıklar bu üç şekildir.
private val pattern: QGen = { r ->
    val seti = r.shuffle(OBJECTS).take(3)
    val plen = if (r.next() < .5) 2 else 3
    val unit = seti.take(plen)
    val showLen = 5
    val seq = List(showLen) { unit[it % plen] }
    textQ(
        r, "Örüntüde soru işareti yerine hangisi gelmeli?",
        unit[showLen % plen], seti, 2,
        seq.joinToString(" ") + " ❓"
    )
}

/**
 * Fixed conversion facts whose answers are the constants in the pairs.
 */
private val TIME2: QGen = conv(
    listOf(
        "1 metre kaç santimetredir?" to 100, "1 saat kaç dakikadır?" to 60,
        "Yarım saat kaç dakikadır?" to 30, "Bir hafta kaç gündür?" to 7, "Bir yıl kaç aydır?" to 12
    )
)

/**
 * Each call picks one of five generators. One of them is the whole money2 mix, which then picks
 * one of its own three questions.
 */
private val MEASURE3: QGen = mix(
    scaled("metre", "santimetre", 100, 9),
    scaled("saat", "dakika", 60, 5),
    scaled("gün", "saat", 24, 4),
    money2,
    conv(listOf("1 litre kaç yarım litre eder?" to 2, "1 gün kaç saattir?" to 24, "1 saat kaç dakikadır?" to 60))
)

/**
 * The scaled counts start at 2, so 3 kilometres gives 3000 metres; maxN bounds the count, for
 * example up to 20 centimetres.
 */
private val MEASURE4: QGen = mix(
    scaled("kilometre", "metre", 1000, 9),
    scaled("santimetre", "milimetre", 10, 20),
    scaled("kilogram", "gram", 1000, 9),
    scaled("dakika", "saniye", 60, 5),
    scaled("hafta", "gün", 7, 9),
    conv(listOf("Artık yıl olmayan bir yıl kaç gündür?" to 365, "1 ton kaç kilogramdır?" to 1000))
)

/**
 * Each set has exactly four rows. dataQ and dataDiff pair the rows with four drawn counts by
 * index, so every set must keep four rows.
 */
private val DATA_SETS = listOf(
    DataSet("En sevilen meyveler", listOf("🍎" to "Elma", "🍌" to "Muz", "🍓" to "Çilek", "🍊" to "Portakal")),
    DataSet("En sevilen hayvanlar", listOf("🐱" to "Kedi", "🐶" to "Köpek", "🐰" to "Tavşan", "🐦" to "Kuş")),
    DataSet("Okula geliş yolu", listOf("🚶" to "Yürüyerek", "🚌" to "Servisle", "🚗" to "Arabayla", "🚲" to "Bisikletle"))
)
/**
 * The counts are four distinct values from 1..maxCount, taken from a shuffle, so maxCount must be
 * at least 4 and a single row always has the most votes. With pictures, each count is drawn as a
 * row of its emoji; otherwise the number is printed.
 */
private fun dataQ(maxCount: Int, pictures: Boolean): QGen = { r ->
    val ds = r.pick(DATA_SETS)
    val c = r.shuffle((1..maxCount).toList()).take(4)
    val rows = ds.rows.mapIndexed { i, (e, n) -> if (pictures) "$n: ${group(e, c[i])}" else "$e $n: ${c[i]}" }
    val tablo = (listOf(ds.title) + rows).joinToString("\n")
    val kind = r.randInt(0, 2)
    val names = ds.rows.map { it.second }
    when (kind) {
        // The answer is the name at the position of the largest count; with counts 3, 6, 1, 4 it
        // is the second name.
        0 -> textQ(
            r, "Tabloya göre en çok hangisi seçilmiş?", names[c.indexOf(c.max())],
            names, 3, tablo
        )
        // Asks for one row's count, with the whole table as the display.
        1 -> { val i = r.randInt(0, 3); numQ(r, "Tabloya göre \"${names[i]}\" kaç kişi tarafından seçilmiş?", c[i], tablo, null, 2) }
        else -> numQ(r, "Tabloya göre toplam kaç kişi seçim yapmış?", c.sum(), tablo, null, 3)
    }
}

/**
 * Two different rows come from the first two entries of a shuffled index list. Because the counts
 * are distinct, hi is strictly larger and the answer is positive. Example: counts 5, 2, 8, 1 with
 * rows 2 and 0 give 8 − 5 = 3.
 */
private fun dataDiff(maxCount: Int): QGen = { r ->
    val ds = r.pick(DATA_SETS)
    val c = r.shuffle((1..maxCount).toList()).take(4)
    val rows = ds.rows.mapIndexed { i, (e, n) -> "$e $n: ${c[i]}" }
    val tablo = (listOf(ds.title) + rows).joinToString("\n")
    val ord = r.shuffle(listOf(0, 1, 2, 3))
    val (a, b) = ord[0] to ord[1]; val hi = if (c[a] > c[b]) a else b; val lo = if (c[a] > c[b]) b else a
    numQ(r, "Tabloya göre \"${ds.rows[hi].second}\" seçenler, \"${ds.rows[lo].second}\" seçenlerden kaç kişi fazladır?", c[hi] - c[lo], tablo, null, 2)
}

/**
 * Each event is paired with one of the three labels that probability offers, and the label must
 * match those option strings exactly.
 */
private val PROB = listOf(
    "Yarın güneşin doğudan doğması" to "Kesin",
    "Bir zarı attığımızda 7 gelmesi" to "İmkânsız",
    "Bir madeni parayı attığımızda yazı gelmesi" to "Olası",
    "İçinde yalnızca kırmızı top olan torbadan kırmızı top çekmek" to "Kesin",
    "İçinde yalnızca kırmızı top olan torbadan mavi top çekmek" to "İmkânsız",
    "Bir zarı attığımızda 6 gelmesi" to "Olası",
    "Haftanın pazartesiden sonraki gününün salı olması" to "Kesin",
    "Bir yılın 13 ay olması" to "İmkânsız",
    "Yarın yağmur yağması" to "Olası",
    "Hem kırmızı hem mavi top olan torbadan mavi top çekmek" to "Olası"
)

/**
 * The options are always the three labels in a fixed order.
 */
private val probability: QGen = { r ->
    val (ev, ans) = r.pick(PROB)
    Question(
        "$ev olayı nasıl bir olaydır?", listOf("Kesin", "Olası", "İmkânsız"), ans,
        explain = "Mutlaka olacaksa kesin, hiç olamazsa imkânsız, olabilir ya da olmayabilirse olası olaydır."
    )
}

// Her konuyu "key/ad" altında, hepsinin karışımını da "key" altında kaydeder.
fun topicGens(key: String, vararg topics: Pair<String, QGen>): Map<String, QGen> =
    topics.associate { (name, gen) -> "$key/$name" to gen } + (key to mix(*topics.map { it.second }.toTypedArray()))

/**
 * Keys are slash-separated paths beginning with "ana" or a grade number. Each topicGens call adds
 * a "key/name" entry per topic and a "key" entry that mixes them, so a topic key first picks a
 * topic, and that topic's own mix may pick again. "ana/matematik/topla" and "1/matematik/veri" are
 * added as single entries with no mixed parent. The maps are joined with Map.plus, where a later
 * duplicate key replaces an earlier one, so LANGUAGE_GENERATORS, added last, wins on any
 * collision.
 */
val GENERATORS: Map<String, QGen> =
    topicGens("ana/matematik/say", "sayma" to countObjects(10), "sira" to nextPrev(10)) +
        topicGens("ana/matematik/karsilastir", "cokaz" to moreLess, "sayilar" to compareNums(10)) +
        mapOf("ana/matematik/topla" to objectAdd, "1/matematik/veri" to dataQ(6, true)) +
        topicGens("ana/matematik/sekil", "sekil" to findShape, "oruntu" to pattern) +
        topicGens(
            "1/matematik/sayilar",
            "sayma" to mix(countObjects(12, 3), skipCount(listOf(2, 10), 10)),
            "karsilastirma" to mix(compareNums(20), smallestOf(20)),
            "basamak" to mix(nextPrev(20), tensOnes(20))
        ) +
        topicGens(
            "1/matematik/islemler",
            "toplama" to mix(add(20), wordAdd(20)),
            "cikarma" to mix(sub(20), wordSub(20)),
            "eksik" to missingAdd(20)
        ) +
        topicGens(
            "1/matematik/geometri",
            "sekiller" to mix(shapeParts(3), findShape),
            "cisimler" to solids,
            "zaman" to mix(clockWhole, money1)
        ) +
        topicGens(
            "2/matematik/sayilar",
            "basamak" to tensOnes(99),
            "karsilastirma" to mix(compareNums(100), smallestOf(100)),
            "tekcift" to evenOdd(100),
            "ritmik" to skipCount(listOf(2, 3, 4, 5, 10), 40),
            "yuvarlama" to roundTo(10, 99)
        ) +
        topicGens(
            "2/matematik/islemler",
            "toplama" to mix(add(100), missingAdd(100), wordAdd(100)),
            "cikarma" to mix(sub(100), missingSub(100), wordSub(100)),
            "carpma" to mix(mul(5, 10, 2), wordMul(5, 5)),
            "bolme" to div(5, 10)
        ) +
        topicGens(
            "2/matematik/geometri",
            "sekiller" to mix(shapeParts(4), solids),
            "zaman" to mix(clockHalf, calendar, TIME2),
            "para" to money2
        ) +
        topicGens("2/matematik/veri", "tablo" to dataQ(9, false), "fark" to dataDiff(9)) +
        topicGens(
            "3/matematik/sayilar",
            "basamak" to placeValue(3),
            "karsilastirma" to mix(compareNums(999), smallestOf(999)),
            "yuvarlama" to mix(roundTo(10, 999), roundTo(100, 999)),
            "roma" to roman,
            "kesir" to mix(unitFraction, fractionShade)
        ) +
        topicGens(
            "3/matematik/islemler",
            "toplama" to mix(add(1000, 50), missingAdd(500), wordAdd(1000)),
            "cikarma" to sub(1000),
            "carpma" to mix(mul(10, 10, 2), mul(99, 9, 11), wordMul(9, 9)),
            "bolme" to mix(div(10, 10), wordDiv(9, 9))
        ) +
        topicGens(
            "3/matematik/geometri",
            "sekiller" to mix(shapeParts(), solids),
            "cevre" to perimeter(15),
            "olcme" to MEASURE3
        ) +
        topicGens("3/matematik/veri", "tablo" to dataQ(20, false), "fark" to dataDiff(20)) +
        topicGens(
            "4/matematik/sayilar",
            "basamak" to mix(placeValue(4), placeValue(5)),
            "karsilastirma" to mix(compareNums(99999), smallestOf(99999)),
            "yuvarlama" to mix(roundTo(100, 9999), roundTo(1000, 99999)),
            "kesir" to mix(fractionKind, fractionCompare, fractionOf)
        ) +
        topicGens(
            "4/matematik/islemler",
            "toplama" to mix(add(10000, 500), missingAdd(1000)),
            "cikarma" to sub(10000),
            "carpma" to mix(mul(999, 9, 100), mul(99, 99, 11), wordMul(25, 9)),
            "bolme" to mix(div(9, 99), wordDiv(9, 50)),
            "kesir" to fractionAdd
        ) +
        topicGens(
            "4/matematik/geometri",
            "aci" to angle,
            "alan" to mix(area, perimeter(30)),
            "sekiller" to shapeParts(),
            "olcme" to MEASURE4
        ) +
        topicGens(
            "4/matematik/olasilik",
            "olasilik" to probability,
            "tablo" to dataQ(30, false),
            "fark" to dataDiff(30)
        ) +
        LANGUAGE_GENERATORS
