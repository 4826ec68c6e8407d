package app.obmetro.data

import android.content.Context

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString

class HomeworkQueue(private val context: Context) {
    /**
     * Note: the queue is drained outside [lock] (see [flush]); a result enqueued
     * mid-flush stays queued until the next flush.
     */
    private val lock = Mutex() // makes add/flush atomic (no lost entries)

    /**
     * One preference entry per user, so queues of different users never mix.
     */
    private fun key(user: String): Preferences.Key<String> = stringPreferencesKey("hwq:$user")

    suspend fun read(user: String): List<QueuedResult> {
        val raw = context.prefs.data.first()[key(user)] ?: return emptyList()
        return try {
            json.decodeFromString<List<QueuedResult>>(raw)
        } catch (e: SerializationException) {
            emptyList() // corrupt queue → drop it rather than crash
        }
    }

    private suspend fun write(user: String, list: List<QueuedResult>) {
        context.prefs.edit {
            // An empty queue removes the key, and read then returns an empty list without
            // decoding.
            if (list.isEmpty()) {
                it.remove(key(user))
            } else {
                it[key(user)] = json.encodeToString<List<QueuedResult>>(list)
            }
        }
    }

    /** Atomically read-modify-write so concurrent [add]s cannot lose an entry. */
    suspend fun add(user: String, r: QueuedResult) = lock.withLock {
        write(user, enqueue(read(user), r))
    }

    /** Returns the number of entries still queued after trying to send them. */
    suspend fun flush(user: String, send: suspend (QueuedResult) -> Delivery): Int {
        // Snapshot under the lock, but do NOT hold the lock across the sends
        // below — otherwise a concurrent add()/flush() blocks for the whole drain.
        val snapshot = lock.withLock { read(user) }
        if (snapshot.isEmpty()) return 0
        val left = flushQueue(snapshot, send) // sends outside the lock
        // Removal is by equality, so a sent entry equal to one still left is not counted as sent.
        val sent = snapshot - left.toSet()
        return lock.withLock {
            // Re-read rather than reuse the snapshot, so entries added during the sends survive.
            val current = read(user)
            // Drop only the entries we actually sent; anything enqueued mid-flush
            // is preserved.
            val remaining = current.filterNot { it in sent }
            write(user, remaining)
            remaining.size
        }
    }
}
