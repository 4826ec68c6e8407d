// Stand-in for ObmeTro's own server (tests and local runs only). This file: the in-memory state and
// the small request/response plumbing the route files share.
package app.obmetro.stub

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

internal class Account(
    val id: String, val email: String?, val username: String?,
    var name: String, var pw: String, var verified: Boolean, var role: String,
) {
    var premium = false
    var premiumUntil: LocalDate? = null
    val classes = LinkedHashSet<String>()
    var progress: JsonObject? = null
    /** The device that last saved progress, and when: another device is refused while it is active. */
    var device: String? = null
    var deviceAt = 0L
    val isPremium get() = premium && premiumUntil?.let { !it.isBefore(LocalDate.now()) } != false
}

internal class StubClass(val id: String, val name: String, val code: String, val goalMin: Int?) {
    val notices = ArrayList<Notice>()
}

internal class Notice(val id: String, val title: String, val body: String, val pinned: Boolean, val at: Instant, val author: String)

internal class Homework(
    val id: String, val title: String, val note: String?, val dueAt: Instant, val passPercent: Int,
    val items: List<HomeworkItem>, val classId: String?, val accountId: String?,
)

internal class Mail(val to: String, val subject: String, val code: String)
internal class Code(val value: String, val expires: Long)
internal class PdfFile(val id: String, val grade: String, val subject: String, val unit: String, val title: String, val bytes: ByteArray)
internal class VoicePack(val id: String, val grade: String, val title: String, val files: Map<String, ByteArray>)
internal class AppVersion(val code: Long, val version: String, val available: Boolean)

internal class State {
    val accounts = LinkedHashMap<String, Account>()
    val tokens = HashMap<String, String>() // token → account id
    val codes = HashMap<String, Code>() // "verify:<email>" / "reset:<email>"
    val mails = ArrayList<Mail>()
    val tries = HashMap<String, MutableList<Long>>()
    val classes = LinkedHashMap<String, StubClass>()
    val homework = LinkedHashMap<String, Homework>()
    val results = HashMap<String, MutableMap<String, JsonObject>>() // "<aid>:<account id>" → "topic#test" → best
    val reports = ArrayList<JsonObject>()
    val pdfs = LinkedHashMap<String, PdfFile>()
    val packs = LinkedHashMap<String, VoicePack>()
    var version = AppVersion(0, "", false)
    val secret = random(32)
    private var seq = 0

    fun nextId(prefix: String) = prefix + (++seq)

    /** By e-mail when [who] holds an '@', else by username. */
    fun find(who: String): Account? {
        val key = who.trim().lowercase()
        return accounts.values.firstOrNull { if ('@' in key) it.email == key else it.username == key }
    }

    fun need(who: String) = find(who) ?: error("no account $who")

    fun newAccount(email: String?, username: String?, name: String, password: String, verified: Boolean, role: String) =
        Account(nextId("u"), email, username, name, hash(password), verified, role).also { accounts[it.id] = it }

    fun newToken(a: Account) = hex(random(24)).also { tokens[it] = a.id }

    /** "Mails" a fresh 6-digit code: kept for [StubServer.lastCode] and printed to the log. */
    fun mailCode(email: String, purpose: String) {
        val code = "%06d".format(SecureRandom().nextInt(1_000_000))
        codes["$purpose:$email"] = Code(code, System.currentTimeMillis() + 15 * 60_000)
        mails += Mail(email, purpose, code)
        StubServer.log("mail to $email: $purpose code $code")
    }

    /** Consumes the code when it matches and has not expired. */
    fun takeCode(email: String, purpose: String, code: String): Boolean {
        val c = codes["$purpose:$email"] ?: return false
        if (c.expires < System.currentTimeMillis() || !MessageDigest.isEqual(c.value.toByteArray(), code.trim().toByteArray())) return false
        codes.remove("$purpose:$email")
        return true
    }

    /** True once [key] has [max] recorded tries within the last 15 minutes. */
    fun limited(key: String, max: Int = 5): Boolean {
        val now = System.currentTimeMillis()
        val list = tries.getOrPut(key) { ArrayList() }
        list.removeAll { it < now - 15 * 60_000 }
        return list.size >= max
    }

    fun tried(key: String) { tries.getOrPut(key) { ArrayList() } += System.currentTimeMillis() }

    fun userJson(a: Account) = buildJsonObject {
        put("id", a.id)
        put("name", a.name)
        a.email?.let { put("email", it) }
        a.username?.let { put("username", it) }
        put("premium", a.isPremium)
        // An ISO-8601 instant, the form the app reads: the start of that day here.
        if (a.isPremium) a.premiumUntil?.let { put("premiumUntil", it.atStartOfDay(ZoneId.systemDefault()).toInstant().toString()) }
        put("role", a.role)
        putJsonArray("classes") {
            a.classes.mapNotNull { classes[it] }.forEach { c ->
                addJsonObject { put("id", c.id); put("name", c.name); c.goalMin?.let { put("goalMin", it) } }
            }
        }
    }

    fun deleteAccount(a: Account) {
        accounts.remove(a.id)
        tokens.values.removeAll { it == a.id }
        results.keys.removeAll { it.endsWith(":${a.id}") }
        homework.values.removeAll { it.accountId == a.id }
    }
}

// ── plumbing ────────────────────────────────────────────────────────────────

internal class Fail(val status: Int, message: String) : Exception(message)

internal fun fail(status: Int, message: String): Nothing = throw Fail(status, message)

internal enum class Host(vararg val names: String) {
    API("learn.example", "localhost"), HUB("learnhub.example"), PORTAL("portal.example"), SPEECH("speech.example"), ANY;

    fun matches(host: String) = this == ANY || host in names
}

internal class Route(val host: Host, val method: String, pattern: String, val handler: StubServer.(Req) -> Res) {
    val path = Regex(pattern)
}

internal class Req(private val ex: HttpExchange, val params: List<String>) {
    val body: JsonObject by lazy {
        runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()) as? JsonObject }.getOrNull()
            ?: JsonObject(emptyMap())
    }
    val query: Map<String, String> by lazy {
        (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            val kv = it.split('=', limit = 2).map { p -> URLDecoder.decode(p, Charsets.UTF_8) }
            kv[0] to kv.getOrElse(1) { "" }
        }
    }

    fun header(name: String): String? = ex.requestHeaders.getFirst(name)

    val bearer: String? get() = header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()

    /** A body field as text ("" when absent or null); the app sends most fields as strings. */
    fun str(key: String): String = (body[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content ?: ""

    fun int(key: String): Int? = (body[key] as? JsonPrimitive)?.intOrNull
}

internal class Res(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8", val ranged: Boolean = false)

internal fun reply(obj: JsonObject, status: Int = 200) = Res(status, obj.toString().toByteArray())

internal fun ok() = reply(buildJsonObject { put("ok", true) })

internal fun problem(status: Int, message: String) = reply(buildJsonObject { put("error", message) }, status)

internal fun random(n: Int) = ByteArray(n).also { SecureRandom().nextBytes(it) }

internal fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

/** PBKDF2 "salt:hash"; [salt] is given when checking a stored password. */
internal fun hash(password: String, salt: ByteArray = random(16)): String {
    val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded
    val b64 = Base64.getEncoder()
    return b64.encodeToString(salt) + ":" + b64.encodeToString(key)
}

internal fun passwordMatches(password: String, stored: String): Boolean {
    val salt = Base64.getDecoder().decode(stored.substringBefore(':'))
    return MessageDigest.isEqual(hash(password, salt).toByteArray(), stored.toByteArray())
}
