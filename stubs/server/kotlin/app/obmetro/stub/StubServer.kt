// Stand-in for ObmeTro's own server (learn.example and the other hosts the app names), for tests and
// local runs only: a JDK HttpsServer keeping every account, class, homework and file in memory.
// This file: start/stop/reset, routing by Host header and path, the test hooks.
package app.obmetro.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.JsonObject

/** One homework task as a test hands it to [StubServer.addHomework]. */
data class HomeworkItem(val topic: String, val test: Int, val title: String = "", val size: Int = 0)

class StubServer private constructor(private val http: HttpsServer, private val pool: ExecutorService) {

    @Volatile internal var s = State()
        private set
    private val routes: List<Route> = accountRoutes() + learningRoutes() + fileRoutes()

    /** Bytes per second for file bodies (PDFs, voice files); 0 = unlimited. Lets tests pause mid-download. */
    @Volatile var downloadRate: Int = 0

    /** While true, every request is cut off unanswered, as if this machine had no network. */
    @Volatile var offline: Boolean = false

    fun stop() { http.stop(0); pool.shutdownNow() }

    /** Forget everything: accounts, tokens, codes, classes, homework, files, reports, the download rate. */
    fun reset() = synchronized(this) { s = State(); downloadRate = 0; offline = false }

    // ── test hooks (not reachable through HTTP) ─────────────────────────────

    /** The last code mailed to [email] (verification or password reset), or null. */
    fun lastCode(email: String): String? = synchronized(this) { s.mails.lastOrNull { it.to == email.trim().lowercase() }?.code }

    fun makePremium(email: String, until: LocalDate? = null) = synchronized(this) {
        s.need(email).apply { premium = true; premiumUntil = until }; Unit
    }

    fun makeTeacher(email: String) = synchronized(this) { s.need(email).role = "teacher" }

    /** A teacher-made student account: username only, no mailbox. Returns the user id. */
    fun addStudent(username: String, password: String, name: String = username, verified: Boolean = true): String =
        synchronized(this) { s.newAccount(null, username.trim().lowercase(), name, password, verified, "student").id }

    fun hasAccount(emailOrUsername: String): Boolean = synchronized(this) { s.find(emailOrUsername) != null }

    /** A class students join with [code]. Returns the class id. */
    fun createClass(name: String, code: String, goalMin: Int? = null): String = synchronized(this) {
        val c = StubClass(s.nextId("c"), name, code.trim().uppercase(), goalMin)
        s.classes[c.id] = c
        c.id
    }

    /** Homework for every member of [classId], or for the one account [email]. Returns its id. */
    fun addHomework(
        title: String,
        items: List<HomeworkItem>,
        classId: String? = null,
        email: String? = null,
        dueAt: Instant = Instant.now().plus(7, ChronoUnit.DAYS),
        passPercent: Int = 70,
        note: String? = null,
    ): String = synchronized(this) {
        require((classId == null) != (email == null)) { "give a class or an account" }
        classId?.let { require(it in s.classes) { "no class $it" } }
        val hw = Homework(s.nextId("hw"), title, note, dueAt, passPercent, items, classId, email?.let { s.need(it).id })
        s.homework[hw.id] = hw
        hw.id
    }

    fun addAnnouncement(classId: String, title: String, body: String = "", pinned: Boolean = false, author: String = ""): String =
        synchronized(this) {
            val c = s.classes[classId] ?: error("no class $classId")
            val a = Notice(s.nextId("n"), title, body, pinned, Instant.now(), author)
            c.notices += a
            a.id
        }

    /** Marks [email]'s progress as held by another device, so the app's next PUT gets 409. */
    fun holdByOtherDevice(email: String, deviceId: String = "other-device") = synchronized(this) {
        s.need(email).apply { device = deviceId; deviceAt = System.currentTimeMillis() }; Unit
    }

    fun releaseDevice(email: String) = synchronized(this) { s.need(email).device = null }

    fun progressOf(email: String): JsonObject? = synchronized(this) { s.need(email).progress }

    fun setProgress(email: String, data: JsonObject) = synchronized(this) { s.need(email).progress = data }

    /** Every question report received, oldest first. */
    fun questionReports(): List<JsonObject> = synchronized(this) { s.reports.toList() }

    /** Results received for homework [aid] from [email]: "topic#test" to {correct,total,seconds}. */
    fun homeworkResults(aid: String, email: String): Map<String, JsonObject> =
        synchronized(this) { s.results["$aid:${s.need(email).id}"].orEmpty().toMap() }

    /** Publishes a newer app version on /api/mobile/version. */
    fun publishVersion(code: Long, version: String) = synchronized(this) { s.version = AppVersion(code, version, true) }

    /** A unit PDF in the downloads catalog; its file is a generated PDF naming the unit. */
    fun addPdf(id: String, grade: String, subject: String, unit: String, title: String) = synchronized(this) {
        s.pdfs[id] = PdfFile(id, grade, subject, unit, title, pdf(listOf(title, "Sınıf $grade · $subject · $unit")))
    }

    /** A voice pack: one generated MP3 per speech id (the app finds them by "<id>.mp3"). */
    fun addVoicePack(id: String, grade: String, title: String, speechIds: List<String>) = synchronized(this) {
        s.packs[id] = VoicePack(id, grade, title, speechIds.associateWith { silentMp3(600 + 40 * it.length) })
    }

    // ── HTTP ────────────────────────────────────────────────────────────────

    private fun handle(ex: HttpExchange) {
        if (offline) return ex.close()
        val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase()
        val path = ex.requestURI.path
        var res: Res
        try {
            val onPath = routes.filter { it.host.matches(host) }.mapNotNull { r -> r.path.matchEntire(path)?.let { r to it } }
            val hit = onPath.firstOrNull { it.first.method == ex.requestMethod }
            res = when {
                hit != null -> synchronized(this) { hit.first.handler(this, Req(ex, hit.second.groupValues.drop(1))) }
                onPath.isNotEmpty() -> problem(405, "Yöntem desteklenmiyor.")
                else -> problem(404, "Bulunamadı.")
            }
        } catch (f: Fail) {
            res = problem(f.status, f.message ?: "")
        } catch (e: Exception) {
            log("${ex.requestMethod} $host$path failed: $e")
            res = problem(500, "Sunucu hatası.")
        }
        try {
            val status = send(ex, res)
            log("${ex.requestMethod} $host${ex.requestURI} -> $status")
        } catch (e: java.io.IOException) {
            log("${ex.requestMethod} $host$path aborted: ${e.message}") // client paused or went away
        } finally {
            ex.close()
        }
    }

    /** Writes [res]; file bodies answer Range requests (206/416) and honour [downloadRate]. */
    private fun send(ex: HttpExchange, res: Res): Int {
        var status = res.status
        var body = res.body
        ex.responseHeaders.set("Content-Type", res.type)
        if (res.ranged) {
            ex.responseHeaders.set("Accept-Ranges", "bytes")
            val m = Regex("bytes=(\\d+)-(\\d*)").matchEntire(ex.requestHeaders.getFirst("Range") ?: "")
            if (m != null) {
                val size = body.size
                val from = m.groupValues[1].toLong()
                if (from >= size) {
                    status = 416; body = ByteArray(0)
                    ex.responseHeaders.set("Content-Range", "bytes */$size")
                } else {
                    val to = minOf(m.groupValues[2].toLongOrNull() ?: (size - 1L), size - 1L)
                    status = 206; body = body.copyOfRange(from.toInt(), to.toInt() + 1)
                    ex.responseHeaders.set("Content-Range", "bytes $from-$to/$size")
                }
            }
        }
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isEmpty()) return status
        val rate = if (res.ranged) downloadRate else 0
        ex.responseBody.use { out ->
            if (rate <= 0) out.write(body)
            else body.asList().chunked(maxOf(1, rate / 10)).forEach { out.write(it.toByteArray()); out.flush(); Thread.sleep(100) }
        }
        return status
    }

    companion object {
        /** Starts the stand-in on 127.0.0.1:[port] with the TLS key in the PKCS12 [keyStore]. */
        @JvmStatic
        fun start(port: Int = 443, keyStore: File, password: String): StubServer {
            val ks = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password.toCharArray()) } }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, password.toCharArray()) }
            val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
            val http = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            http.httpsConfigurator = HttpsConfigurator(tls)
            val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            http.executor = pool
            val server = StubServer(http, pool)
            http.createContext("/") { server.handle(it) }
            http.start()
            log("listening on ${http.address}")
            return server
        }

        internal fun log(msg: String) = System.err.println("[stub-server] $msg")

        /** Runs the stand-in on its own: `StubServer <keystore.p12> <password> [port]`. */
        @JvmStatic
        fun main(args: Array<String>) {
            start(args.getOrNull(2)?.toInt() ?: 443, File(args[0]), args[1])
            Thread.currentThread().join()
        }
    }
}
