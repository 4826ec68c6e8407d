/*
 * Unit checks of the sync rules. One test merges local and remote progress documents. The other
 * covers the homework result queue, its flush, and the mapping from HTTP status to delivery
 * outcome. Each takes plain JSON or lists as input, with no app or UI involved.
 */
package app.obmetro

import app.obmetro.data.Delivery
import app.obmetro.data.QueuedResult
import app.obmetro.data.deliveryOf
import app.obmetro.data.enqueue
import app.obmetro.data.flushQueue
import app.obmetro.data.mergeProgress
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Test

class SyncRulesTest {
    private fun doc(s: String) = Json.parseToJsonElement(s).jsonObject
    /**
     * Walks nested objects by key and returns the last value as JSON text, so strings come back
     * quoted and numbers bare; a missing intermediate key throws.
     */
    private fun JsonObject.at(vararg path: String) =
        path.dropLast(1).fold(this) { o, k -> o[k]!!.jsonObject }[path.last()].toString()

    /** Progress only grows: counters take the max, the newer save wins the settings, a newer wipe wins whole. */
    @Test fun mergeProgressRules() {
        // The local document is the newer save (200 against 100) but has the lower counters.
        val local = doc("""{"v":1,"savedAt":200,"xp":30,"settings":{"lang":"en"},"days":{"2026-01-01":60},"lessons":{"tests":{"a#0":3}}}""")
        val remote = doc("""{"v":1,"savedAt":100,"xp":50,"settings":{"lang":"tr"},"profile":{"name":"Ada"},"days":{"2026-01-01":90,"2026-01-02":5},"lessons":{"tests":{"a#0":7,"b#0":1}}}""")
        val m = mergeProgress(local, remote)
        // xp takes max(30, 50).
        assertEquals("50", m.at("xp"))
        // The settings come from the newer save, so local's "en" wins.
        assertEquals("\"en\"", m.at("settings", "lang"))
        assertEquals("\"Ada\"", m.at("profile", "name"))
        // Days merge key by key: 60 against 90 gives 90, and the day that exists only remotely is
        // kept.
        assertEquals(doc("""{"2026-01-01":90,"2026-01-02":5}"""), m["days"])
        assertEquals(doc("""{"a#0":7,"b#0":1}"""), m["lessons"]!!.jsonObject["tests"])
        assertEquals(local, mergeProgress(local, null))
        // A wipe after the other side's last save wins whole, on either side.
        val wiped = doc("""{"v":1,"savedAt":300,"resetAt":300}""")
        // resetAt 300 is after both savedAt values, so the wiped document is returned whole
        // whichever argument it is.
        assertEquals(wiped, mergeProgress(wiped, remote))
        assertEquals(wiped, mergeProgress(local, wiped))
    }

    /** Homework queue: a better retake replaces in place, FIFO flush stops at the first RETRY, DROP leaves. */
    @Test fun homeworkQueueRules() {
        fun r(aid: String, correct: Int) = QueuedResult(aid, "1/hayat/okul", 0, correct, 10, 60)
        // The retake of "a" with 8 replaces the earlier "a" in its place, so the order stays a, b.
        var q = enqueue(enqueue(enqueue(emptyList(), r("a", 5)), r("b", 5)), r("a", 8))
        assertEquals(listOf(r("a", 8), r("b", 5)), q)
        assertEquals(q, enqueue(q, r("a", 8)))
        // Sixty distinct results are capped at 50.
        assertEquals(50, (1..60).fold(emptyList<QueuedResult>()) { acc, i -> enqueue(acc, r("h$i", 1)) }.size)

        q = listOf(r("a", 1), r("b", 1), r("c", 1))
        val sent = mutableListOf<String>()
        val left = runBlocking {
            // DROP removes "a"; RETRY on "b" stops the flush, so "c" is never sent and the queue
            // left holds b and c in order.
            flushQueue(q) { sent += it.aid; if (it.aid == "b") Delivery.RETRY else Delivery.DROP }
        }
        assertEquals(listOf("a", "b"), sent)
        assertEquals(listOf(r("b", 1), r("c", 1)), left)

        // null (no response), 401, 429 and 503 retry; 201 is OK; 404 and 409 drop.
        assertEquals(listOf(Delivery.RETRY, Delivery.OK, Delivery.RETRY, Delivery.RETRY, Delivery.DROP, Delivery.DROP, Delivery.RETRY),
            listOf(null, 201, 401, 429, 404, 409, 503).map(::deliveryOf))
    }
}
