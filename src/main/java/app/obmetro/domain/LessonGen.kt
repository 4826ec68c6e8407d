/*
 * Builds randomized multiple-choice questions for Turkish letters, syllables, dictionary order,
 * plurals, proper nouns and word pairs, plus English vocabulary questions, and gathers them into
 * one map. The letter constants and helpers feed syllable counting, dictionary comparison and
 * pluralization. Each generator is a function from Rng to Question that draws words from GenData.
 * genMix and the parameterized builders return such functions. LANGUAGE_GENERATORS joins them
 * through topicGens and adds one vocabulary generator per GenData.english entry.
 */
package app.obmetro.domain

import java.util.Locale

/** UPPERCASE with Turkish rules (i→İ, ı stays I). */
private val TR = Locale("tr", "TR")

/**
 * Letter positions here define dictionary order in trCompare; a character missing from the string
 * gets indexOf -1 and so sorts before 'a'.
 */
private const val ALPHABET = "abcçdefgğhıijklmnoöprsştuüvyz"
private const val VOWELS = "aeıioöuü"
/**
 * Back vowels, a subset of VOWELS; plural checks only whether the last vowel of a word is in this
 * set.
 */
private const val BACK = "aıou" // last vowel decides -lar/-ler

private fun String.up() = uppercase(TR)
/**
 * Returns a String rather than a Char, so single letters compare directly with the String options
 * built in firstLetter and vowelPick.
 */
private fun Char.up() = toString().uppercase(TR)

/** Number of vowels ≈ syllable count (each Turkish syllable has one vowel). */
fun syllables(w: String): Int = w.count { it in VOWELS }

/** Turkish dictionary comparator (letter index, then length). */
fun trCompare(a: String, c: String): Int {
    // Only the shared prefix is compared letter by letter; for "çay" vs "cam", c is at index 2 and
    // ç at 3, so "cam" comes first.
    val n = minOf(a.length, c.length)
    for (i in 0 until n) {
        val d = ALPHABET.indexOf(a[i]) - ALPHABET.indexOf(c[i])
        if (d != 0) return d
    }
    // With an equal prefix the shorter word comes first, for example "el" before "elma" (2 - 4 =
    // -2).
    return a.length - c.length
}

/** Plural with Turkish vowel harmony: -lar after a/ı/o/u, -ler after e/i/ö/ü. */
fun plural(w: String): String {
    // Scans from the end so the last vowel decides: "kitap" ends on a and gives "kitaplar", while
    // "göz" has ö and gives "gözler".
    for (i in w.indices.reversed()) {
        val c = w[i]
        if (c in VOWELS) return w + (if (c in BACK) "lar" else "ler")
    }
    // Reached only for a word with no vowel from VOWELS.
    throw NoSuchElementException("Char sequence contains no character matching the predicate.")
}

/** Picks one of the given generators at random for each question. */
private fun genMix(vararg gens: (Rng) -> Question): (Rng) -> Question {
    // Index runs from 0 to size - 1, so gens must not be empty.
    return { rng -> gens[randInt(rng, 0, gens.size - 1)](rng) }
}

/**
 * Options stay distinct: ans - 1 is offered only when ans > 1, otherwise ans + 3, so ans = 1 gives
 * 1, 2, 3, 4.
 */
private fun syllableCount(words: List<String>): (Rng) -> Question = { rng ->
    val w = pick(rng, words)
    val ans = syllables(w)
    Question("\"$w\" kelimesi kaç heceden oluşur?",
        shuffle(rng, listOf(ans, ans + 1, ans + 2, if (ans > 1) ans - 1 else ans + 3)).map(Int::toString),
        ans.toString(), w, "Türkçede her hecede bir ünlü harf bulunur; ünlüleri sayarak heceleri bulabilirsin.")
}

private fun dictOrder(list: List<String>, distinctFirst: Boolean): (Rng) -> Question = { rng ->
    val words = list.distinct()
    var set = emptyList<String>()
    var guard = 0
    // Retry a bounded number of times to get four words with different first letters.
    while (guard < 50) {
        // distinct() above keeps the four options unique; at least four distinct words are needed
        // because the answer uses sorted[3].
        set = shuffle(rng, words).take(4)
        if (!distinctFirst) break
        // Four different first letters mean the first letter alone decides the order. After 50
        // failed tries the last drawn set is used anyway.
        if (set.map { it[0] }.toSet().size == 4) break
        guard++
    }
    val first = rng.next() < 0.6
    val sorted = set.sortedWith { a, c -> trCompare(a, c) }
    val prompt = if (first) "S\u00f6zl\u00fckte hangisi en \u00f6nce gelir?" else "S\u00f6zl\u00fckte hangisi en sonra gelir?"
    val answer = if (first) sorted[0] else sorted[3]
    Question(prompt, set, answer,
        explain = "Kelimeler alfabedeki harf s\u0131ras\u0131na g\u00f6re dizilir: a, b, c, \u00e7, d, e\u2026")
}

/**
 * Each picture entry destructures into an emoji and its word; every other alphabet letter,
 * uppercased, forms the distractor pool.
 */
private val firstLetter: (Rng) -> Question = { rng ->
    val (e, w) = pick(rng, GenData.pictures)
    val ans = w[0].up()
    val others = ALPHABET.map { it.up() }.filter { it != ans }
    textQ(rng, "Bu resmin ad\u0131 hangi harfle ba\u015flar?", ans, others, 3, e, "Resimdeki $w; ilk harfi $ans.")
}

/**
 * The pool holds only the opposite kind of letter, so any distractor is a wrong answer.
 */
private val vowelPick: (Rng) -> Question = { rng ->
    val wantVowel = rng.next() < 0.5
    val pool = ALPHABET.filter { (it in VOWELS) != wantVowel }.map { it.up() }
    val ans = ALPHABET.filter { (it in VOWELS) == wantVowel }.let { pick(rng, it.toList()) }.up()
    textQ(rng,
        if (wantVowel) "Hangisi \u00fcnl\u00fc (sesli) harftir?" else "Hangisi \u00fcns\u00fcz (sessiz) harftir?",
        ans, pool, explain = "T\u00fcrk\u00e7ede 8 \u00fcnl\u00fc harf vard\u0131r: A, E, I, \u0130, O, \u00d6, U, \u00dc.")
}

/**
 * Options are the correct plural, the root with the other suffix and the bare root: "kitap" gives
 * kitaplar, kitapler, kitap.
 */
private val pluralQ: (Rng) -> Question = { rng ->
    val w = pick(rng, GenData.pluralRoots)
    val ans = plural(w)
    val prompt = "\"$w\" kelimesinin \u00e7o\u011fulu hangisidir?"
    Question(prompt, shuffle(rng, listOf(ans, w + (if (ans.endsWith("lar")) "ler" else "lar"), w)),
        ans, explain = "Son hecede a, ı, o, u varsa -lar; e, i, ö, ü varsa -ler eki gelir.")
}

/**
 * A proper noun is the answer, and common nouns are the distractors.
 */
private val properQ: (Rng) -> Question = { rng ->
    textQ(rng, "Hangisi özel isimdir ve büyük harfle başlar?",
        pick(rng, GenData.proper), GenData.common, explain = "Kişi, şehir, ülke, dağ, nehir adları özel isimdir; büyük harfle başlar.")
}

// Synonym / antonym pair quiz.
private fun pairQ(pairs: List<Pair<String, String>>, kind: String): (Rng) -> Question = { rng ->
    val (x, y) = pick(rng, pairs)
    val flip = rng.next() >= 0.5
    val word = if (flip) y else x
    val ans = if (flip) x else y
    val pool = pairs.filter { (a, b) -> word != a && word != b && ans != a && ans != b }.flatMap { listOf(it.first, it.second) }
    textQ(rng, "\"$word\" kelimesinin $kind anlaml\u0131s\u0131 hangisidir?", ans, pool, 3, word)
}

// English ↔ Turkish vocab quiz.
private fun wordQ(words: List<Word>): (Rng) -> Question = { rng ->
    val w = pick(rng, words)
    val distractors = shuffle(rng, words.filter { it.en != w.en }).take(3)
    if (rng.next() < 0.5) {
        // The emoji is shown before the English word when one exists.
        val word = if (w.emoji != null) "${w.emoji} ${w.en}" else w.en
        Question("Bu kelimenin T\u00fcrk\u00e7esi hangisi?", shuffle(rng, listOf(w.tr) + distractors.map { it.tr }),
            w.tr, word, null, w.en)
    } else {
        // Reverse direction: the Turkish word is shown and English words are the options.
        Question("\"${w.tr}\" kelimesinin \u0130ngilizcesi hangisi?", shuffle(rng, listOf(w.en) + distractors.map { it.en }),
            w.en, w.emoji)
    }
}

private val fromPunct: (Rng) -> Question = { rng -> fromBank(rng, pick(rng, GenData.punct)) }
private val fromHomonyms: (Rng) -> Question = { rng -> fromBank(rng, pick(rng, GenData.homonyms)) }

/**
 * Tier 2 synonym quizzes use only the first 12 pairs; tiers 3 and 4 use the full list.
 */
private val SYN12: List<Pair<String, String>> = GenData.synonyms.take(12)

/**
 * The same plural, proper-noun and punctuation generators are shared by tiers 2 and 3 under the
 * given key prefix.
 */
private fun writing(k: String): Map<String, (Rng) -> Question> =
    topicGens(k, "cogul" to pluralQ, "ozel" to properQ, "noktalama" to fromPunct)

/** Tier-keyed Turkish language generators plus the English vocabulary topics. */
val LANGUAGE_GENERATORS: Map<String, (Rng) -> Question> = run {
    // Maps are joined with +, so a later duplicate key replaces an earlier one. Tier 2 syllable
    // questions add the hard words after their first ten.
    val base = topicGens("1/turkce/harfler", "harf" to genMix(firstLetter, vowelPick), "hece" to syllableCount(GenData.wordsEasy)) +
        mapOf<String, (Rng) -> Question>("1/turkce/kelimeler" to pairQ(GenData.antonyms.take(12), "zıt")) +
        topicGens("2/turkce/hece",
            "hece" to syllableCount(GenData.wordsEasy + GenData.wordsHard.drop(10)),
            "sozluk" to dictOrder(GenData.wordsEasy + GenData.common, true),
            "harf" to vowelPick) +
        topicGens("2/turkce/kelimeler", "es" to pairQ(SYN12, "eş"), "zit" to pairQ(GenData.antonyms, "zıt")) +
        writing("2/turkce/yazim") +
        topicGens("3/turkce/sozluk", "sozluk" to dictOrder(GenData.wordsEasy + GenData.wordsHard + GenData.common, false), "hece" to syllableCount(GenData.wordsHard)) +
        topicGens("3/turkce/kelimeler", "es" to pairQ(GenData.synonyms, "eş"), "zit" to pairQ(GenData.antonyms, "zıt")) +
        writing("3/turkce/yazim") +
        topicGens("4/turkce/kelimeler", "es" to genMix(pairQ(GenData.synonyms, "eş"), fromHomonyms), "zit" to pairQ(GenData.antonyms, "zıt"))
    // Each English vocabulary list becomes one wordQ generator under its own key.
    base + GenData.english.mapValues { wordQ(it.value) }
}
