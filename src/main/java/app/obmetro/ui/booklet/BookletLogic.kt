package app.obmetro.ui.booklet

import app.obmetro.domain.BankItem
import kotlin.math.roundToInt
import kotlin.random.Random

// ──────────────────────────────────────────────────────────────────────────────
// Deneme Kitapçığı — saf (Android'siz) mantık.
// ──────────────────────────────────────────────────────────────────────────────

const val BOOKLET_LEN = 20

// ---- FNV-1a 32-bit ID'si ------------------------------------------------------
fun fnv1a32(s: String): String {
    // The offset basis does not fit in Int; toInt keeps the same 32 bits as a negative value.
    var h = 0x811c9dc5.toInt()
    for (ch in s) {
        // Mixes whole UTF-16 code units rather than bytes, so non-ASCII text hashes differently
        // from byte-wise FNV-1a.
        h = h xor ch.code
        // FNV asal sayısıyla 32-bit taşmalı çarpım
        h = (h * 0x01000193)
    }
    // imzasız 32-bit -> onaltılık dolgu
    val u = h.toLong() and 0xffffffffL
    // Padding keeps every ID exactly 8 hex digits, e.g. 0xabcd gives "0000abcd".
    return u.toString(16).padStart(8, '0')
}

fun questionId(q: String, a: String): String {
    return fnv1a32("$q|$a")
}

// ---- Şık karıştırma ------------------------------------------------------------
/** Şıkları soru ID'sinden tohumlanan sabit bir karıştırmayla dizer. */
fun toBItem(item: BankItem): BItem {
    val id = questionId(item.q, item.a)
    // Eight hex digits always fit in a positive Long, so the same question and answer always yield
    // the same option order.
    val rng = Random(id.toLong(16))
    // Fisher–Yates (sondan)
    val opts = mutableListOf<String>()
    opts.add(item.a)
    // Usable items have at least 3 wrong options, so every booklet item has exactly 4 choices,
    // matching OPTION_LETTERS.
    opts.addAll(item.w.take(3))
    var i = opts.size - 1
    while (i > 0) {
        val j = rng.nextInt(i + 1)
        val tmp = opts[i]
        opts[i] = opts[j]
        opts[j] = tmp
        i--
    }
    // If a wrong option equals the answer, this picks whichever copy comes first after shuffling.
    val answer = opts.indexOf(item.a)
    return BItem(id, item.q, item.show, opts, answer, item.e)
}

// ---- Kitapçık bölme ----------------------------------------------------------
/** Görsel gösterimli soru mu — gorseller/<ad>.svg */
fun isImageShow(s: String?): Boolean =
    s != null && Regex("^gorseller/[\\w.-]+\\.svg\$").matches(s)

/** Soru kullanılabilir mi: en az 3 yanlış şık, cevap dolu, görselsiz. */
fun usable(item: BankItem): Boolean =
    item.w.size >= 3 && item.a.isNotEmpty() && !isImageShow(item.show)

/** 20/kitapçık; artık >=5 ise fazladan kitapçık. */
fun bookletCount(total: Int): Int {
    if (total <= 0) return 0
    // E.g. 45 gives 3 booklets (remainder 5); 44 gives 2, with 24 questions in the last; 7 gives
    // 1.
    val n = total / BOOKLET_LEN
    return if (n == 0) 1
    else if (total % BOOKLET_LEN >= 5) n + 1
    else n
}

/** Son kitapçık kalan tüm soruları alır. */
fun bookletRange(total: Int, n: Int): Pair<Int, Int> {
    val start = n * BOOKLET_LEN
    val end = if (n == bookletCount(total) - 1) total
    else (n + 1) * BOOKLET_LEN
    return start to end
}

/** Kullanılabilir sorulardan kaç kitapçık çıkar. */
fun bookletCountOf(bank: List<BankItem>): Int =
    bookletCount(bank.count { usable(it) })

/** Bir kitapçığın BItem listesi (sıra banka sırasında, karıştırma ID'ye sabit). */
fun bookletItems(bank: List<BankItem>, n: Int): List<BItem> {
    val kul = bank.filter { usable(it) }
    val total = kul.size
    // Rejects an out-of-range n before subList, which would throw.
    if (n < 0 || n >= bookletCount(total)) return emptyList()
    val (start, end) = bookletRange(total, n)
    return kul.subList(start, end).map { toBItem(it) }
}

// ---- Sayfa dizgisi -------------------------------------------------------------
// İki sütun: sol kenar 36, sütun adımı 270.5, sütun genişliği 252.5; ilk sayfada
// üst 74 + 36, sonrakilerde 26 + 36; alt sınır 784; sorular arası 10.

val OPTION_LETTERS = listOf("A", "B", "C", "D")

private fun layoutBookletTop(page: Int): Float =
    (if (page == 0) BPage.HEAD1 else BPage.HEADN) + BPage.M

/** Tek sorunun satırları ve şık dikdörtgenleri (bloğa göreli konum). */
private fun block(it: BItem, i: Int, wrap: (String, Float, Float, Boolean) -> List<String>): Block {
    val lines = mutableListOf<BLine>()
    val options = mutableListOf<BRect>()
    var y = 0f
    // Each line step is 1.32 × the font size: 9.5 → 12.54, 11 → 14.52, 9 → 11.88.
    wrap("${it.q}", 236.5f, 9.5f, false).forEachIndexed { n, line ->
        if (n == 0) lines.add(BLine("${i + 1}.", 0f, y + 9.5f, 9.5f, true))
        lines.add(BLine(line, 16f, y + 9.5f, 9.5f, false))
        y += 12.540001f
    }
    it.show?.let { show ->
        y += 2f
        wrap(show, 236.5f, 11f, true).forEach { line ->
            lines.add(BLine(line, 16f, y + 11f, 11f, true))
            y += 14.52f
        }
        y += 2f
    }
    y += 2f
    it.choices.forEachIndexed { o, choice ->
        val top = y
        wrap(choice, 218.5f, 9f, false).forEachIndexed { n, seg ->
            if (n == 0) lines.add(BLine("${OPTION_LETTERS[o]})",
                16f, y + 9f, 9f, true))
            lines.add(BLine(seg, 32f, y + 9f, 9f, false))
            y += 11.88f
        }
        options.add(BRect(28f, top - 1f, 224.5f, y - top + 1f))
        y += 1.5f
    }
    return Block(lines, options, y)
}

/** Soru -> sayfa/sütun/dikdörtgen. Sığmayan soru sonraki sütuna, o da doluysa sonraki sayfaya geçer. */
fun layoutBooklet(items: List<BItem>, wrap: (String, Float, Float, Boolean) -> List<String>): BLayout {
    val out = mutableListOf<BPlaced>()
    var page = 0; var col = 0
    val bottom = 784f
    var y = layoutBookletTop(page)
    items.forEachIndexed { i, it ->
        val blk = block(it, i, wrap)
        val h = blk.h
        // The y check lets a block taller than a column sit at the column top and overflow,
        // instead of leaving an empty column before it.
        if (y + h > bottom && y > layoutBookletTop(page)) {
            if (col == 0) col = 1
            else { col = 0; page++ }
            y = layoutBookletTop(page)
        }
        val baseX = col * 270.5f + BPage.M
        val lines = blk.lines.map { it.copy(x = it.x + baseX, y = it.y + y) }
        val opts = blk.options.map { it.copy(x = it.x + baseX, y = it.y + y) }
        out.add(BPlaced(i, page, BRect(baseX, y, BPage.COL_W, h), lines, opts))
        y += h + BPage.QGAP
    }
    // An empty list still reports one page.
    return BLayout(page + 1, out)
}

// ---- Cevap işaretleme ----------------------------------------------------------
/** q. sorunun işaretini c yapar; aynı şık yeniden seçilirse işareti kaldırır. */
fun toggleMark(o: List<Int?>, q: Int, c: Int): List<Int?> =
    o.mapIndexed { i, old -> if (i == q) (if (old == c) null else c) else old }

/** Puanlama: doğru - yanlış/4, iki ondalığa yuvarlanır. */
fun scoreBooklet(items: List<BItem>, optic: List<Int?>): BScore {
    var d = 0; var h = 0; var b = 0
    items.forEachIndexed { i, it ->
        val v = optic.getOrNull(i)
        if (v == null) b++
        else if (v == it.answer) d++
        else h++
    }
    // E.g. 10 right and 3 wrong gives 10 − 0.75 = 9.25; the score can go negative.
    val puem = (d - h / 4.0) * 100.0
    val puan = (puem.roundToInt()) / 100.0   // iki ondalık
    return BScore(d, h, b, puan)
}

fun formatTime(sec: Int): String {
    val dk = sec / 60
    val sn = sec % 60
    // E.g. 125 gives "02:05"; minutes are not capped at 59.
    return "%02d:%02d".format(dk, sn)
}
