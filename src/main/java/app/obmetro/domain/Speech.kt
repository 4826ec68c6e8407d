package app.obmetro.domain

import java.security.MessageDigest

/** Text to speak and its language tag. */
data class Speech(val text: String, val lang: String = "tr-TR")

/** Doğru cevapta söylenen övgüler. */
val PRAISE = listOf("Harika!", "Aferin sana!", "Çok güzel!", "Süpersin!", "Doğru cevap!")
val PRAISE_EN = listOf("Great!", "Well done!", "Very good!", "You're super!", "That's right!")
/** Yanlış cevaptan sonra devam ettiren sözler. */
val MOVE_ON = listOf("Olsun, devam edelim!", "Bir dahakine olacak!", "Sorun değil, devam!")
val MOVE_ON_EN = listOf("That's okay, let's go on!", "You'll get the next one!", "No problem, keep going!")
/** Tur bitince söylenenler. */
val ROUND_DONE = listOf("Tur bitti, tebrikler!", "Hepsini bitirdin, bravo!", "Bu turu tamamladın!")
val ROUND_DONE_EN = listOf("Round complete, congratulations!", "You finished them all, bravo!", "You completed this round!")
/** Okul öncesi oyunlarında yanlış seçimde cesaretlendirme. */
val RETRY = listOf("Bir daha dene!", "Tekrar bakalım!", "Neredeyse, bir daha!")

/** Yalnız sayı ve işlem işaretlerinden oluşan gösterim (ör. "12 + 7 = ?"): sesle okunur. */
private val SPOKEN_MATH = Regex("^[\\d\\s+−×÷=?,.]+$")

/**
 * Bir sorunun sesli okunuşu: soru metni, sonra İngilizce kelime (kelime sorularında)
 * ya da okunabilir veya işlem biçimindeki gösterim. Dil yoksa Türkçe okunur.
 */
fun speechOf(q: Question): List<Speech> = buildList {
    val lang = q.lang ?: "tr-TR"
    add(Speech(q.q, lang))
    when {
        q.en != null -> add(Speech(q.en, "en-US"))
        q.show != null && (readableShow(q.show) || SPOKEN_MATH.matches(q.show)) -> add(Speech(q.show, lang))
    }
}

private val SYMBOLS_TR = listOf("+" to "artı", "−" to "eksi", "×" to "çarpı", "÷" to "bölü", "=" to "eşittir")
private val SYMBOLS_EN = listOf("+" to "plus", "−" to "minus", "×" to "times", "÷" to "divided by", "=" to "equals")
/** Tek başına duran soru işareti: sorulan sayı. */
private val ASKED = Regex("(^|\\s)\\?(?=\\s|$)")

/** Metni seslendirilecek biçime çevirir: işlem işaretleri o dilde okunuşlarıyla yazılır. */
fun toSpeechLang(text: String, lang: String): String {
    val en = lang == "en-US"
    var out = text
    for ((sym, word) in if (en) SYMBOLS_EN else SYMBOLS_TR) out = out.replace(sym, " $word ")
    out = out.replace(ASKED) { "${it.groupValues[1]}${if (en) "what" else "kaç"}" }
    return out.replace(Regex("\\s+"), " ").trim()
}

/** Kayıtlı ses dosyasının kimliği (tts/<kimlik>.mp3, ses paketi dosyaları): "dil|metin" SHA-1 özeti, 40 hex hane. */
fun speechId(text: String, lang: String): String =
    MessageDigest.getInstance("SHA-1").digest("$lang|$text".toByteArray())
        .joinToString("") { "%02x".format(it) }
