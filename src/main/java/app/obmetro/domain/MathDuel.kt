package app.obmetro.domain

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sign

/*
 * MATEMATİK DÜELLOSU — soruların üretildiği yer. Sorular sabit düz metin DEĞİL;
 * üreteç (generator) her turda öğrencinin seviyesine göre yeniden kurar.
 *
 * ▸ İŞLEYİŞ:
 *   1. Generator (arithmetic / compare / timesTable / logicPuzzle) doğru cevabı
 *      ile birlikte soruyu kurar.
 *   2. Şıklar: doğru cevap + 3 çeldirici, karıştırılır.
 *   3. Adaptif seviye: son turların doğruluğu + medyan süreye göre nextLevel() yükseltir/düşürür.
 *
 * ▸ Kendi rastgeleliği YOK; Rng dışarıdan geçirilir.
 */

const val MAX_LEVEL = 5
const val MIN_LEVEL = 1
const val WINDOW_SIZE = 6

// ── Generator yardımcıları ──────────────────

/** Doğru cevaba yakın ama ÖZGÜN `count` çeldirici üret. Sıfırdan küçük çıkarsa atla. */
private fun distractors(rng: Rng, answer: Int, count: Int): List<Int> {
    // A linked set drops duplicate distractors and keeps their insertion order.
    val out = linkedSetOf<Int>()
    // The spread is 20% of the answer but at least 3. An answer of 50 gives ±10, and 7 gives ±3.
    val spread = max(3, (abs(answer) * 0.2).roundToInt()) // cevaptan uzaklık ölçeği
    var guard = 0
    // The guard caps random tries at 200, so small answers whose range has too few non-negative
    // values cannot loop forever.
    while (out.size < count && guard++ < 200) {
        val d = randInt(rng, -spread, spread) + answer
        if (d != answer && d >= 0) out.add(d)
    }
    // Güvenlik ağı: yine yetmezse sıralı sapmalarla doldur
    var i = 1
    // Values from answer+1 upward never equal the answer, so this loop always finishes.
    while (out.size < count) { out.add(answer + i); i++ }
    return out.toList()
}

private fun build(rng: Rng, text: String, answer: Int, kind: DuelKind, hint: String? = null): DuelQuestion {
    // This gives four choices, with the correct one first until shuffled.
    val choices = listOf(answer) + distractors(rng, answer, 3) // doğruyu karıştırmaya kat
    return DuelQuestion(
        text = text,
        answer = answer,
        options = shuffle(rng, choices),
        kind = kind,
        hint = hint,
    )
}

// ── 1) ARİTMETİK — seviyeye göre işlem karmaşıklığı ──

fun arithmetic(rng: Rng, level: Int): DuelQuestion = when (level.coerceIn(MIN_LEVEL, MAX_LEVEL)) {
    // L1: birler basamağı toplama/çıkarma
    1 -> {
        val a = randInt(rng, 1, 9)
        // The upper bound 10−a keeps the sum at most 10.
        val b = randInt(rng, 1, 10 - a) // sonuç ≤ 10
        if (rng.next() < 0.5) build(rng, "$a + $b", a + b, DuelKind.Arithmetic) else {
            // Subtracting a from the sum gives b, so the result is never negative.
            val (big, small) = (a + b) to a
            build(rng, "$big − $small", b, DuelKind.Arithmetic)
        }
    }
    // L2: iki basamak ±, tek basamak çarpma
    2 -> {
        val t = rng.next()
        when {
            t < 0.4 -> { val a = randInt(rng, 5, 15); val b = randInt(rng, 2, 20 - a + 5); build(rng, "$a + $b", a + b, DuelKind.Arithmetic) }
            t < 0.7 -> { val a = randInt(rng, 8, 20); val b = randInt(rng, 1, a - 1); build(rng, "$a − $b", a - b, DuelKind.Arithmetic) }
            else -> { val a = pick(rng, listOf(2, 5, 10)); val b = randInt(rng, 1, 10); build(rng, "$a × $b", a * b, DuelKind.Arithmetic) }
        }
    }
    // L3: iki basamak karışık, küçük çarpma
    3 -> {
        val t = rng.next()
        when {
            // Since a ≤ 69, the bound 99−a stays above 11, and the sum stays at most 99.
            t < 0.35 -> { val a = randInt(rng, 12, 69); val b = randInt(rng, 11, 99 - a); build(rng, "$a + $b", a + b, DuelKind.Arithmetic) }
            t < 0.6 -> { val a = randInt(rng, 30, 99); val b = randInt(rng, 11, a - 1); build(rng, "$a − $b", a - b, DuelKind.Arithmetic) }
            else -> { val a = randInt(rng, 2, 6); val b = randInt(rng, 2, 9); build(rng, "$a × $b", a * b, DuelKind.Arithmetic) }
        }
    }
    // L4: büyük tablolar, bölme, üç basamak ±
    4 -> {
        val t = rng.next()
        when {
            t < 0.4 -> { val a = randInt(rng, 6, 12); val b = randInt(rng, 6, 12); build(rng, "$a × $b", a * b, DuelKind.Arithmetic) }
            // The dividend is built as b×q, so the division is always exact.
            t < 0.7 -> { val b = randInt(rng, 2, 9); val q = randInt(rng, 2, 10); build(rng, "${b * q} ÷ $b", q, DuelKind.Arithmetic) }
            else -> {
                val a = randInt(rng, 120, 480); val b = randInt(rng, 25, 190)
                if (rng.next() < 0.5) build(rng, "$a + $b", a + b, DuelKind.Arithmetic)
                else build(rng, "${a + b} − $b", a, DuelKind.Arithmetic)
            }
        }
    }
    // L5: üç terimli işlem önceliği, iki basamak çarpma, bölme
    else -> {
        val t = rng.next()
        when {
            t < 0.4 -> {
                val a = randInt(rng, 2, 9); val b = randInt(rng, 2, 9); val c = randInt(rng, 2, 9)
                // a + b*c → önce çarpma
                build(rng, "$a + $b × $c", a + b * c, DuelKind.Arithmetic, "Önce çarpma!")
            }
            t < 0.7 -> { val a = randInt(rng, 11, 19); val b = randInt(rng, 3, 9); build(rng, "$a × $b", a * b, DuelKind.Arithmetic) }
            else -> { val b = randInt(rng, 3, 12); val q = randInt(rng, 6, 15); build(rng, "${b * q} ÷ $b", q, DuelKind.Arithmetic) }
        }
    }
}

// ── 2) KARŞILAŞTIRMA (büyük/küçük/eşittir) ──

fun compare(rng: Rng, level: Int): DuelQuestion {
    val lhs = arithmetic(rng, level)
    // Sağ taraf: bazen aynı değer, bazen başka bir işlem, bazen yakın sayı
    val rhsText: String
    val rhsValue: Int
    val t = rng.next()
    when {
        t < 0.25 -> { rhsValue = lhs.answer; rhsText = rhsValue.toString() } // EŞİTTİR senaryosu
        t < 0.6 -> {
            // Başka bir işlem (büyük ihtimalle eşit değil)
            val alt = arithmetic(rng, level)
            rhsValue = alt.answer; rhsText = alt.text
        }
        else -> {
            // The delta reaches up to 20% of the answer, but at least 2. An answer of 40 allows
            // 1..8.
            val delta = randInt(rng, 1, max(2, (lhs.answer * 0.2).roundToInt()))
            // It subtracts only when the result stays non-negative; otherwise it adds.
            rhsValue = if (rng.next() >= 0.5 && lhs.answer - delta >= 0) lhs.answer - delta else lhs.answer + delta
            rhsText = rhsValue.toString()
        }
    }
    // The sign is −1 when the left side is smaller, 0 when equal and 1 when larger. For example,
    // 12 against 15 gives −1, shown as "<".
    val sign = (lhs.answer - rhsValue).sign // -1 < , 0 ==, 1 >
    // Şıklar HER ZAMAN < = > sırasında. `options` tam
    // {-1,0,1} kümesi → generic build() kullanılamaz, manuel kurulur.
    return DuelQuestion(
        text = "${lhs.text}  ?  $rhsText",
        answer = sign,
        options = listOf(-1, 0, 1),
        kind = DuelKind.Compare,
        hint = "Büyük mü, küçük mü, eşit mi?",
        labels = mapOf(-1 to "<", 0 to "=", 1 to ">"),
    )
}

// ── 3) ÇARPIM TABLOSU ──

fun timesTable(rng: Rng, n: Int): DuelQuestion {
    val b = randInt(rng, 1, 10)
    // The n > 0 check prevents a division by zero. Dividing n×b by n asks for b.
    return if (rng.next() < 0.25 && n > 0) {
        build(rng, "${n * b} ÷ $n", b, DuelKind.Table) // ters bak: çarpım ver, çarpan sor
    } else build(rng, "$n × $b", n * b, DuelKind.Table)
}

// ── 4) MANTIK/ÖRÜNTÜ — seviyeye göre karmaşıklık ──

fun logicPuzzle(rng: Rng, level: Int): DuelQuestion {
    val lvl = level.coerceIn(MIN_LEVEL, MAX_LEVEL)
    val kind = pick(rng, listOf("seq", "missing", "seq2"))
    when (kind) {
        "missing" -> {
            val a = randInt(rng, 2, lvl * 4 + 8)
            val b = randInt(rng, 2, lvl * 4 + 8)
            return if (lvl >= 3 && rng.next() < 0.5) {
                val m = randInt(rng, 2, lvl + 3)
                build(rng, "? × $m = ${a * m}", a, DuelKind.Logic, "Eksik sayıyı bul")
            } else build(rng, "? + $b = ${a + b}", a, DuelKind.Logic, "Eksik sayıyı bul")
        }
        "seq2" -> if (lvl >= 3) {
            // L3+: dönüşümlü iki farklı artış (d1, d2)
            val start = randInt(rng, 1, 5); val d1 = randInt(rng, 1, 3); val d2 = randInt(rng, 2, 4)
            val seq = mutableListOf(start)
            // Steps alternate d1, d2, d1, d2, d1. With start 2, d1 1 and d2 3 this gives 2, 3, 6,
            // 7, 10, 11, and 11 is hidden.
            repeat(5) { seq.add(seq[it] + if (it % 2 == 0) d1 else d2) }
            val hole = 5
            val text = seq.mapIndexed { i, v -> if (i == hole) "?" else "$v" }.joinToString(", ")
            return build(rng, text, seq[hole], DuelKind.Logic, "Örüntü dönüşümlü artıyor")
        } else { /* L3 altında tek adımlı örüntüye düş */ }
        else -> {}
    }
    // seq (tek adım) — L4+'da çarpımlı örüntü de girer
    val start = randInt(rng, 1, 10)
    val step = randInt(rng, 2, lvl + 2)
    if (lvl >= 4 && rng.next() < 0.4) {
        val r = pick(rng, listOf(2, 3))
        // Four multiplications can reach 10×3⁴ = 810.
        val seq = mutableListOf(start); repeat(4) { seq.add(seq[it] * r) }
        // The hole starts at index 2, so the first two terms are always visible and the rule can
        // be read.
        val hole = randInt(rng, 2, 4)
        val text = seq.mapIndexed { i, v -> if (i == hole) "?" else "$v" }.joinToString(", ")
        return build(rng, text, seq[hole], DuelKind.Logic, "Her adımda çarpılıyor")
    }
    val seq = mutableListOf(start); repeat(4) { seq.add(seq[it] + step) }
    val hole = randInt(rng, 2, 4)
    val text = seq.mapIndexed { i, v -> if (i == hole) "?" else "$v" }.joinToString(", ")
    return build(rng, text, seq[hole], DuelKind.Logic, "Her adımda eşit artıyor")
}

// ── ADAPTİF SEVİYE — doğruluk + süreye göre ──

/**
 * Son altı cevabın doğruluğuna ve doğru cevapların medyan süresine göre sonraki seviye.
 */
fun nextLevel(
    level: Int,
    samples: List<AnswerSample>,
    fastMs: Long = 6000,
): Int {
    if (samples.size < WINDOW_SIZE) return level // yeterli veri yok
    val recent = samples.takeLast(WINDOW_SIZE)
    val accuracy = recent.count { it.ok }.toDouble() / recent.size
    val okTimes = recent.filter { it.ok }.map { it.ms }.sorted()
    // With an even count this takes the upper middle: four times give index 2. With no correct
    // answers, MAX_VALUE blocks promotion by speed.
    val medianMs = if (okTimes.isEmpty()) Long.MAX_VALUE else okTimes[okTimes.size / 2]
    return when {
        // With six samples, 0.85 needs all six correct, since 5/6 ≈ 0.83.
        accuracy >= 0.85 && medianMs <= fastMs -> (level + 1).coerceAtMost(MAX_LEVEL)
        // This demotes at three or fewer correct out of six.
        accuracy <= 0.50 -> (level - 1).coerceAtLeast(MIN_LEVEL)
        else -> level
    }
}
