package app.obmetro.data

import android.content.Context

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject

/**
 * Per-user local outbox of queued reports, kept in DataStore. [flush] sends them in order,
 * stops at the first [Delivery.RETRY] and removes everything that was handled.
 */
class ReportQueue(private val context: Context) {

    internal fun key(user: String): Preferences.Key<String> = stringPreferencesKey("qrq:$user")
    private val lock = Mutex()
    /** Makes a second flush wait for the first, so it never sends the same snapshot again. */
    private val flushing = Mutex()

    private suspend fun read(user: String): List<QueuedReport> {
        val raw = context.prefs.data.first()[key(user)] ?: return emptyList()
        // Stored text that fails to decode reads as an empty queue, and the next write replaces
        // it.
        return try { json.decodeFromString(ListSerializer(QueuedReport.serializer()), raw) } catch (e: SerializationException) { emptyList() }
    }

    private suspend fun write(user: String, list: List<QueuedReport>) {
        context.prefs.edit {
            // An empty queue deletes the key rather than storing an empty list.
            if (list.isEmpty()) it.remove(key(user))
            else it[key(user)] = json.encodeToString(ListSerializer(QueuedReport.serializer()), list)
        }
    }

    suspend fun add(user: String, r: QueuedReport) = lock.withLock {
        write(user, enqueueReport(read(user), r))
    }

    suspend fun flush(user: String, send: suspend (JsonObject) -> Delivery): Int {
        // The lock is held only while reading, so send runs unlocked and add is not blocked during
        // delivery. [flushing] is held throughout, so overlapping flushes send each report once.
        return flushing.withLock {
            val snapshot = lock.withLock { read(user) }
            if (snapshot.isEmpty()) return 0
            val sent = ArrayList<QueuedReport>()
            for (r in snapshot) {
                val body = try { json.parseToJsonElement(r.body) as? JsonObject } catch (e: SerializationException) { null }
                if (body == null) { sent.add(r); continue }            // corrupt → drop, but record
                if (send(body) == Delivery.RETRY) break               // stop, keep order
                sent.add(r)
            }
            lock.withLock {
                // Re-read under the lock instead of reusing the snapshot, so reports added while
                // sending are kept and only the handled ones are removed.
                val remaining = read(user).filter { it !in sent }
                write(user, remaining)
                remaining.size
            }
        }
    }
}
