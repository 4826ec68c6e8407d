/*
 * Builds a language-specific copy of the catalog. Each bank item is matched to its translation by
 * a hash of its Turkish text, and titles are looked up by slash-joined id paths. applyLanguage
 * walks grades, subjects, units and topics, and drops anything outside SCOPE, Turkish-only or left
 * empty.
 */
package app.obmetro.domain

const val TR_ONLY_UNIT = "soru-bankasi"

/** Ceviri kapsami: sinif kimligi → ders kimlikleri. */
val SCOPE = mapOf(
    "ana" to listOf("matematik", "dunyam"),
    "1" to listOf("matematik", "hayat"),
)

/** Bir banka maddesinin KOKEN anahtari: "q|show|a" uzerinden 32 bit FNV-1a, 8 hex hane. */
fun srcKey(q: String, a: String, show: String?): String {
    // Int multiplication wraps at 32 bits, so the loop needs no masking; toUInt makes the hex
    // unsigned and padStart keeps leading zeros.
    var h = -0x7ee3623b
    // A null show hashes like an empty one, so srcKey("2+2", "4", null) hashes the text "2+2||4".
    for (c in "$q|${show ?: ""}|$a") { h = (h xor c.code) * 0x01000193 }
    return h.toUInt().toString(16).padStart(8, '0')
}
fun srcKey(item: BankItem): String = srcKey(item.q, item.a, item.show)

/** Maddeyi cevirisiyle degistirir; ceviri yoksa madde TR olarak isaretlenir. */
private fun translateItem(item: BankItem, translations: Map<String, Translated>): BankItem {
    // Translated items are tagged en-US whatever language was asked for, while untranslated ones
    // keep their Turkish text.
    val t = translations[srcKey(item)] ?: return item.copy(lang = "tr-TR")
    return BankItem(q = t.q, a = t.a, w = t.w, e = t.e, show = t.show, lang = "en-US")
}

/**
 * For "tr" the catalog is returned unchanged, and no lang tags are set on its items.
 */
fun applyLanguage(
    catalog: Catalog,
    lang: String,
    translations: Map<String, Translated>,
    titles: Map<String, String> = emptyMap()
): Catalog =
    if (lang == "tr") catalog else Catalog(catalog.grades.map { g -> g.applyLanguage(translations, titles) })

/** Path basligi ceviriden; yoksa yedek baslik. */
private fun String.tname(titles: Map<String, String>, fallback: String): String =
    titles[this] ?: fallback

private fun Grade.applyLanguage(translations: Map<String, Translated>, titles: Map<String, String>): Grade {
    val base = id
    return copy(
        title = base.tname(titles, title),
        short = "$base#short".tname(titles, short),
        subjects = subjects
            .filter { sub ->
                val keep = SCOPE[base]
                // A grade absent from SCOPE is kept, but with no subjects.
                keep != null && sub.id in keep
            }
            .mapNotNull { sub ->
                val sp = "$base/${sub.id}"
                // For grade "1", unit paths look like "1/matematik/unitId", and topic titles add
                // "/topicId".
                val units = sub.units
                    .filter { it.id != TR_ONLY_UNIT }
                    .mapNotNull { u ->
                        val up = "$sp/${u.id}"
                        val ut = up.tname(titles, u.title)
                        if (u.topics.isEmpty()) {
                            // A generated unit with no topics is dropped outright.
                            if (u.generated) null
                            else Unit(
                                id = u.id,
                                title = ut,
                                bank = u.bank.map { translateItem(it, translations) },
                                count = u.count)
                        } else {
                            val topics = u.topics
                                .filter { !it.generated && !isExtraTopic(it.id) }
                                .map { t ->
                                    Unit(
                                        id = t.id,
                                        title = "$up/${t.id}".tname(titles, t.title),
                                        bank = t.bank.map { translateItem(it, translations) },
                                        count = t.count)
                                }
                            // The rebuilt parent unit carries only its id, title and kept topics,
                            // and it is dropped when every topic was filtered out.
                            if (topics.isEmpty()) null else Unit(id = u.id, title = ut, topics = topics)
                        }
                    }
                // A subject whose units were all pruned is removed.
                if (units.isEmpty()) null else sub.copy(title = sp.tname(titles, sub.title), units = units)
            },
    )
}
