package app.obmetro.data

import app.obmetro.domain.Question
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.Collections
import java.util.HashSet

/**
 * Question-reporting helpers: the report payload sent for a question and the bounded
 * local queue of reports not yet sent.
 */

/** Fixed report vocabulary. */
val REPORT_REASONS = listOf("wrong-answer", "unclear", "typo", "missing-choice", "other")

/** Ids of the questions already reported during this session. */
val reportedThisSession: MutableSet<String> =
    Collections.synchronizedSet(HashSet())

/** Stable dedup id: an 8-digit hex hash over q+show+answer. */
fun questionId(q: Question): String {
    // A null show hashes the same as an empty one. The separators keep the three fields from
    // running together.
    val s = q.q + "|" + (q.show ?: "") + "|" + q.answer
    // A negative hash prints as its unsigned 32-bit hex, so -1 gives "ffffffff" and the id is
    // always 8 digits.
    return "%08x".format(s.hashCode())
}

/**
 * The fields of a question report. Optional fields are left out when they are null
 * (or, for the note, blank).
 */
fun reportBody(
    q: Question,
    reason: String,
    note: String,
    index: Int,
    path: String?,
    test: Int?,
    lang: String,
    version: String?,
) = buildJsonObject {
    put("q", q.q)
    if (q.show != null) put("show", q.show)
    put("answer", q.answer)
    put("choices", JsonArray(q.choices.map { JsonPrimitive(it) }))
    put("reason", reason)
    // The one free-text field: trimmed, capped at 300 chars, omitted when blank.
    note.trim().ifEmpty { null }?.let { put("note", it.take(300)) }
    if (path != null) put("path", path)
    if (test != null) put("test", test)
    put("index", index)
    put("lang", lang)
    put("client", "android")
    if (version != null) put("version", version)
}

/** Max queued (unsent) reports kept locally. */
private const val MAX_REPORTS = 20

/**
 * Add a report to the local queue, deduped by the question id, bounded to [MAX_REPORTS];
 * drops the oldest.
 */
fun enqueueReport(queue: List<QueuedReport>, item: QueuedReport): List<QueuedReport> {
    // A repeated id leaves the queue unchanged, so the body queued first is the one kept.
    if (queue.any { it.id == item.id }) return queue
    // With 20 already queued, adding one drops the oldest and 20 remain.
    return (queue + item).takeLast(MAX_REPORTS)
}
