// Stand-in for ObmeTro's own server (tests and local runs only). This file: the file side: the
// downloads catalog and voice-pack manifests (learnhub.example, premium only), the files they list
// (signed /dl/ links, Range answered), the progress report PDF (portal.example) and speech
// (speech.example: silent MP3 whose length follows the text). PDFs and MP3s are generated here.
package app.obmetro.stub

import java.time.LocalDate
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

private const val HUB = "https://learnhub.example"

/** The link key for one file scope: only links this server handed out open a file. */
private fun StubServer.sign(scope: String): String =
    hex(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(s.secret, "HmacSHA256")) }.doFinal(scope.toByteArray())).take(16)

private fun StubServer.premium(r: Req): Account =
    account(r).takeIf { it.isPremium } ?: fail(403, "İndirmeler Premium üyelere açık.")

private fun JsonObject.obj(key: String) = this[key] as? JsonObject ?: JsonObject(emptyMap())
private fun JsonObject.long(key: String) = (this[key] as? JsonPrimitive)?.longOrNull ?: 0L

private fun date(r: Req, key: String) =
    try { LocalDate.parse(r.query[key] ?: "") } catch (_: DateTimeParseException) { fail(400, "Tarih geçersiz: $key") }

/** The report's text: totals of the stored progress inside [from]..[to], then one line a day. */
private fun reportLines(p: JsonObject, from: LocalDate, to: LocalDate): List<String> {
    val days = generateSequence(from) { it.plusDays(1) }.takeWhile { !it.isAfter(to) }.toList()
    val rows = days.map { d ->
        val q = p.obj("quests").obj(d.toString())
        Triple(d, p.obj("days").long(d.toString()), q)
    }
    val name = p.obj("profile")["name"]?.let { (it as? JsonPrimitive)?.content } ?: "-"
    val lines = mutableListOf(
        "ObmeTro Gelişim Raporu",
        "Çocuk: $name",
        "Dönem: $from - $to",
        "Toplam XP: ${p.long("xp")}",
        "Bu dönemde: ${rows.sumOf { it.second } / 60} dk çalışma, ${rows.sumOf { it.third.long("t") }} test, " +
            "${rows.sumOf { it.third.long("c") }} doğru",
        "",
    )
    p.obj("modules").forEach { (id, m) ->
        val o = m as? JsonObject ?: return@forEach
        lines += "$id: ${o.long("plays")} oyun, ${o.long("correct")} doğru, ${o.long("wrong")} yanlış"
    }
    lines += ""
    rows.filter { it.second > 0 || it.third.long("t") > 0 }.forEach { (d, sec, q) ->
        lines += "$d: ${sec / 60} dk, ${q.long("t")} test, ${q.long("c")} doğru, en iyi %${q.long("p")}"
    }
    return lines
}

internal fun fileRoutes() = listOf(
    Route(Host.HUB, "GET", "/api/mobile/downloads") { r ->
        premium(r)
        reply(buildJsonObject {
            putJsonArray("pdfs") {
                s.pdfs.values.forEach { f ->
                    addJsonObject {
                        put("id", f.id); put("grade", f.grade); put("subject", f.subject); put("unit", f.unit)
                        put("title", f.title); put("bytes", f.bytes.size); put("url", "$HUB/dl/${sign("pdf/${f.id}")}/pdf/${f.id}.pdf")
                    }
                }
            }
            putJsonArray("voicePacks") {
                s.packs.values.forEach { v ->
                    addJsonObject {
                        put("id", v.id); put("grade", v.grade); put("title", v.title); put("files", v.files.size)
                        put("bytes", v.files.values.sumOf { it.size }); put("url", "$HUB/api/mobile/downloads/voice/${v.id}")
                    }
                }
            }
        })
    },
    Route(Host.HUB, "GET", "/api/mobile/downloads/voice/([^/]+)") { r ->
        premium(r)
        val v = s.packs[r.params[0]] ?: fail(404, "Ses paketi bulunamadı.")
        reply(buildJsonObject {
            // The app fetches HUB + base + id + ".mp3".
            put("base", "/dl/${sign("voice/${v.id}")}/voice/${v.id}/")
            putJsonArray("files") { v.files.forEach { (id, b) -> addJsonObject { put("id", id); put("bytes", b.size) } } }
        })
    },
    Route(Host.ANY, "GET", "/dl/([0-9a-f]+)/pdf/([^/]+)\\.pdf") { r ->
        val f = s.pdfs[r.params[1]]?.takeIf { sign("pdf/${it.id}") == r.params[0] } ?: fail(404, "Dosya bulunamadı.")
        Res(200, f.bytes, "application/pdf", ranged = true)
    },
    Route(Host.ANY, "GET", "/dl/([0-9a-f]+)/voice/([^/]+)/([^/]+)\\.mp3") { r ->
        val v = s.packs[r.params[1]]?.takeIf { sign("voice/${it.id}") == r.params[0] } ?: fail(404, "Dosya bulunamadı.")
        Res(200, v.files[r.params[2]] ?: fail(404, "Dosya bulunamadı."), "audio/mpeg", ranged = true)
    },
    Route(Host.PORTAL, "GET", "/api/mobile/report-pdf") { r ->
        val a = account(r)
        val from = date(r, "from")
        val to = date(r, "to")
        if (from.isAfter(to) || ChronoUnit.DAYS.between(from, to) > 366) fail(400, "Tarih aralığı geçersiz.")
        val p = a.progress ?: fail(404, "Henüz kayıtlı ilerleme yok.")
        Res(200, pdf(reportLines(p, from, to)), "application/pdf")
    },
    Route(Host.SPEECH, "GET", "/api/tts") { r ->
        account(r)
        val text = r.query["t"].orEmpty().trim()
        if (text.isEmpty() || r.query["l"].isNullOrBlank()) fail(400, "Metin ya da dil eksik.")
        Res(200, silentMp3((300 + 70 * text.length).coerceAtMost(15_000)), "audio/mpeg", ranged = true)
    },
)

/** [ms] of silence as MPEG-1 Layer III frames: 32 kbit/s, 48 kHz, mono, 96 bytes and 24 ms each. */
internal fun silentMp3(ms: Int): ByteArray {
    val frame = ByteArray(96).apply { this[0] = 0xFF.toByte(); this[1] = 0xFB.toByte(); this[2] = 0x14; this[3] = 0xC0.toByte() }
    return ByteArray(96 * maxOf(1, ms / 24)) { frame[it % 96] }
}

/** Text for a WinAnsi Helvetica string: letters outside Windows-1252 lose their marks, then escaped. */
private fun pdfText(s: String): String {
    val plain = s.map { "şŞğĞıİ".indexOf(it).let { i -> if (i < 0) it else "sSgGiI"[i] } }.joinToString("")
    return plain.toByteArray(charset("windows-1252")).joinToString("") { b ->
        when (val c = (b.toInt() and 0xFF).toChar()) { '\\', '(', ')' -> "\\$c"; else -> c.toString() }
    }
}

/** A plain PDF 1.4 document: A4 pages of Helvetica text lines, 46 to a page. */
internal fun pdf(lines: List<String>): ByteArray {
    val pages = lines.chunked(46).ifEmpty { listOf(emptyList()) }
    val objects = mutableListOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${4 + 2 * it} 0 R" }}] /Count ${pages.size} >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
    )
    pages.forEachIndexed { i, page ->
        val text = page.joinToString(" T* ") { "(${pdfText(it)}) Tj" }
        val stream = "BT /F1 12 Tf 16 TL 56 780 Td $text ET"
        objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + 2 * i} 0 R >>"
        objects += "<< /Length ${stream.length} >>\nstream\n$stream\nendstream"
    }
    // Every char here is one Latin-1 byte, so string offsets are byte offsets.
    val out = StringBuilder("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n")
    val offsets = objects.mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj\n$o\nendobj\n") } }
    val xref = out.length
    out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
    out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return out.toString().toByteArray(Charsets.ISO_8859_1)
}
