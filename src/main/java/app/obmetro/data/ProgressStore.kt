package app.obmetro.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The device's source of truth. The full progress document is one JSON blob, kept
 * per-account. Every write is serialised by a mutex, and updates stamp `savedAt`.
 * `state` is the observable document behind a [MutableStateFlow].
 */
class ProgressStore(private val context: Context, private val onChange: () -> Unit) {

    private val _state = MutableStateFlow(defaultState())
    val state: StateFlow<JsonObject> = _state

    private val lock = Mutex()

    // The blob is filed under the signed-in account (`progress:<email>`) once opened.
    private var key: Preferences.Key<String> = stringPreferencesKey("progress")

    /** Load the progress document for [email]. */
    suspend fun open(email: String) = lock.withLock {
        key = stringPreferencesKey("progress:$email")
        val raw = context.prefs.data.first()[key]
        // A missing blob yields the default; a stored value that is not a JSON object throws on
        // the cast.
        _state.value = raw?.let { normalize(json.parseToJsonElement(it) as JsonObject) } ?: defaultState()
    }

    /**
     * Callers must hold lock; Mutex is not reentrant.
     */
    private suspend fun save(next: JsonObject) {
        // State is published before the write, so a failed edit leaves memory ahead of disk.
        _state.value = next
        context.prefs.edit { it[key] = next.toString() }
    }

    /** Remove the stored document and reset the state to the default. */
    suspend fun wipe() = lock.withLock {
        context.prefs.edit { it.remove(key) }
        _state.value = defaultState()
    }

    /** Local-first update: replace the document and mark it changed. */
    suspend fun update(fn: (JsonObject) -> JsonObject) = lock.withLock {
        val next = fn(_state.value)
        // Stamped after fn runs, so it overrides any savedAt that fn sets.
        save(JsonObject(next + ("savedAt" to JsonPrimitive(System.currentTimeMillis()))))
    }.also { onChange() }

    /** Merge a remote document into the local one and keep the result locally. */
    suspend fun merge(remote: JsonObject?): JsonObject = lock.withLock {
        // No savedAt stamp and no onChange here, unlike update.
        mergeProgress(_state.value, remote).also { save(it) }
    }
}
