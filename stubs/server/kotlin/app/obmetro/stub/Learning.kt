// Stand-in for ObmeTro's own server (tests and local runs only). This file: learn.example's progress
// sync, app version, homework, classes and announcements, question reports and the teacher web session.
package app.obmetro.stub

import java.net.URLEncoder
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** How long a device that saved progress keeps other devices out. */
private const val DEVICE_HOLD_MS = 5 * 60_000L
private val REASONS = setOf("wrong-answer", "unclear", "typo", "missing-choice", "other")

/** Homework [a] may see: its classes' and its own. */
private fun visible(a: Account, hw: Homework) = hw.accountId == a.id || hw.classId in a.classes

private fun StubServer.homeworkJson(a: Account, hw: Homework) = buildJsonObject {
    val done = s.results["${hw.id}:${a.id}"].orEmpty()
    fun passed(d: JsonObject?) = d != null && passes(hw, d.num("correct"), d.num("total"))
    put("id", hw.id)
    put("title", hw.title)
    hw.note?.let { put("note", it) }
    put("dueAt", hw.dueAt.toString())
    put("passPercent", hw.passPercent)
    put("className", hw.classId?.let { s.classes[it]?.name } ?: "")
    put("status", when {
        hw.items.all { passed(done["${it.topic}#${it.test}"]) } -> "done"
        Instant.now().isAfter(hw.dueAt) -> "overdue"
        else -> "open"
    })
    put("doneCount", hw.items.count { "${it.topic}#${it.test}" in done })
    putJsonArray("items") {
        hw.items.forEach { i ->
            val d = done["${i.topic}#${i.test}"]
            addJsonObject {
                put("topic", i.topic); put("test", i.test); put("title", i.title); put("size", i.size)
                d?.let { put("done", it) }
                put("passed", passed(d))
            }
        }
    }
}

private fun JsonObject.num(key: String) = (this[key] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0

private fun passes(hw: Homework, correct: Int, total: Int) = total > 0 && correct * 100 >= hw.passPercent * total

private fun StubServer.classFor(id: String) = s.classes[id] ?: fail(404, "Sınıf bulunamadı.")

internal fun learningRoutes() = listOf(
    Route(Host.API, "GET", "/api/mobile/version") {
        reply(buildJsonObject { put("code", s.version.code); put("version", s.version.version); put("available", s.version.available) })
    },
    Route(Host.API, "GET", "/api/progress") { r -> reply(buildJsonObject { put("data", account(r).progress ?: JsonNull) }) },
    Route(Host.API, "PUT", "/api/progress") { r ->
        val a = account(r)
        val device = r.header("x-device-id")?.trim().orEmpty()
        if (device.isEmpty()) fail(400, "Cihaz kimliği eksik.")
        val now = System.currentTimeMillis()
        if (a.device != null && a.device != device && now - a.deviceAt < DEVICE_HOLD_MS) {
            fail(409, "Hesap şu anda başka bir cihazda açık.")
        }
        val data = r.body["data"] as? JsonObject ?: fail(400, "İlerleme verisi eksik.")
        a.progress = data
        a.device = device
        a.deviceAt = now
        ok()
    },
    Route(Host.API, "GET", "/api/homework") { r ->
        val a = account(r)
        reply(buildJsonObject {
            putJsonArray("assignments") { s.homework.values.filter { visible(a, it) }.forEach { add(homeworkJson(a, it)) } }
        })
    },
    Route(Host.API, "POST", "/api/homework/([^/]+)/result") { r ->
        val a = account(r)
        val hw = s.homework[r.params[0]]?.takeIf { visible(a, it) } ?: fail(404, "Ödev artık açık değil.")
        val topic = r.str("topic")
        val test = r.int("test")
        val correct = r.int("correct") ?: -1
        val total = r.int("total") ?: 0
        if (hw.items.none { it.topic == topic && it.test == test }) fail(400, "Bu test ödevde yok.")
        if (total <= 0 || correct !in 0..total) fail(400, "Sonuç geçersiz.")
        val done = s.results.getOrPut("${hw.id}:${a.id}") { LinkedHashMap() }
        val key = "$topic#$test"
        // The best try is kept.
        if (correct >= (done[key]?.num("correct") ?: -1)) {
            done[key] = buildJsonObject { put("correct", correct); put("total", total); put("seconds", r.int("seconds") ?: 0) }
        }
        reply(buildJsonObject { put("passed", passes(hw, correct, total)) })
    },
    Route(Host.API, "POST", "/api/classes/join") { r ->
        val a = account(r)
        val code = r.str("code").trim().uppercase()
        val c = s.classes.values.firstOrNull { it.code == code } ?: fail(404, "Bu kodla bir sınıf yok.")
        a.classes += c.id
        reply(buildJsonObject { put("ok", true); put("class", buildJsonObject { put("id", c.id); put("name", c.name) }) })
    },
    Route(Host.API, "DELETE", "/api/classes/([^/]+)/members/([^/]+)") { r ->
        val a = account(r)
        val c = classFor(r.params[0])
        if (r.params[1] != a.id && a.role != "teacher") fail(403, "Yalnızca kendini sınıftan çıkarabilirsin.")
        val member = s.accounts[r.params[1]]?.takeIf { c.id in it.classes } ?: fail(404, "Bu sınıfta böyle bir üye yok.")
        member.classes -= c.id
        ok()
    },
    Route(Host.API, "GET", "/api/classes/([^/]+)/announcements") { r ->
        val a = account(r)
        val c = classFor(r.params[0])
        if (c.id !in a.classes && a.role != "teacher") fail(403, "Bu sınıfın üyesi değilsin.")
        reply(buildJsonObject {
            putJsonArray("announcements") {
                c.notices.sortedWith(compareByDescending<Notice> { it.pinned }.thenByDescending { it.at }).forEach { n ->
                    addJsonObject {
                        put("id", n.id); put("classId", c.id); put("className", c.name); put("title", n.title)
                        put("body", n.body); put("pinned", n.pinned); put("createdAt", n.at.toString()); put("author", n.author)
                    }
                }
            }
        })
    },
    Route(Host.API, "POST", "/api/question-report") { r ->
        val a = account(r)
        if (r.str("q").isBlank() || r.str("answer").isBlank() || r.body["choices"] !is JsonArray) fail(400, "Soru bilgisi eksik.")
        if (r.str("reason") !in REASONS) fail(400, "Bildirim nedeni geçersiz.")
        s.reports += JsonObject(r.body + ("user" to JsonPrimitive(a.id)))
        reply(buildJsonObject { put("ok", true) }, 201)
    },
    Route(Host.API, "POST", "/api/mobile/web-session") { r ->
        val a = account(r)
        if (a.role != "teacher") fail(403, "Öğretmen paneli yalnızca öğretmen hesaplarına açık.")
        val next = r.str("next").ifEmpty { "/" }
        if (!next.startsWith("/") || next.startsWith("//")) fail(400, "Geçersiz adres.")
        // A one-time sign-in link on the panel host the app allows (not served by this stand-in).
        val url = "https://ogretmen.obmetro.app/oturum?t=${hex(random(16))}&next=" + URLEncoder.encode(next, Charsets.UTF_8)
        reply(buildJsonObject { put("url", url) })
    },
)
