/*
 * Keeps a persisted list of download items, each backed by a DlSpec of one or more URLs, and moves
 * them through QUEUED, RUNNING, PAUSED, FAILED and DONE. Public calls launch on the app scope,
 * change the items StateFlow and then call changed(), which saves the list to preferences and runs
 * pump() to start queued items as worker jobs. Each worker streams every URL into a .part file,
 * renames it to its target and reports bytes through update(), while sampleSpeeds() derives speeds
 * once a second. enqueue waits on ready, which load() completes after restoring saved records and
 * re-indexing voice files.
 */
package app.obmetro.data

import androidx.datastore.preferences.core.edit
import app.obmetro.ObmetroApp
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext

/**
 * Durable on-device offline library.
 *  - Items (PDFs, voice packs) queue, download with live progress,
 *    pause/resume/cancel/retry/remove, surviving app restarts
 *    (resumable *.part files + persisted manifest).
 *  - Concurrency: at most two active downloads at a time.
 *  - State is an in-memory list driven by worker coroutines.
 */
class DownloadCenter(internal val app: ObmetroApp) {

    /**
     * One client serves both catalog requests and file downloads; the timeouts apply to connecting
     * and to each read, not to a whole download.
     */
    internal val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * A spec's presence marks an id as known: enqueue skips known ids, remove acts only while the
     * spec is here, and save writes only items that still have one.
     */
    private val specs = ConcurrentHashMap<String, DlSpec>()
    /**
     * Holds the latest worker per id; stopWork cancels but keeps it so pump() can join it before
     * starting a new one, and finish() drops it.
     */
    private val jobs = ConcurrentHashMap<String, Job>()
    /**
     * The in-flight HTTP call per id, so stopWork can abort a blocking read.
     */
    internal val calls = ConcurrentHashMap<String, Call>()
    /**
     * Maps a speech id (file name without ".mp3") to its downloaded file; filled by downloadAll
     * and by load.
     */
    internal val voiceIndex = ConcurrentHashMap<String, File>()

    /**
     * Serializes saves so two preference edits never interleave; each save snapshots the list only
     * once it holds the lock.
     */
    private val saveLock = Mutex()

    /** Restore finishes before any mutation can persist over saved state. */
    private val ready = CompletableDeferred<Unit>()

    /**
     * Prefers app-specific external storage and falls back to internal storage; the folder is
     * created on first use.
     */
    private val root: File by lazy {
        val base = app.getExternalFilesDir("downloads")
            ?: File(app.filesDir, "downloads")
        base.apply { mkdirs() }
    }

    private val _items = MutableStateFlow<List<DlItem>>(emptyList())
    val items: StateFlow<List<DlItem>> = _items
    /**
     * Shared eagerly so each value is current even before anything collects it.
     */
    val overall: StateFlow<Float> = DownloadProgressFlow(_items).stateIn(app.scope, SharingStarted.Eagerly, 0f)
    val totalSpeedBps: StateFlow<Long> = DownloadSpeedFlow(_items).stateIn(app.scope, SharingStarted.Eagerly, 0L)
    val activeCount: StateFlow<Int> = ActiveDownloadCountFlow(_items).stateIn(app.scope, SharingStarted.Eagerly, 0)

    init {
        // Restore runs on the IO dispatcher; speed sampling runs for the life of the app scope.
        app.scope.launch(Dispatchers.IO) { load() }
        app.scope.launch { sampleSpeeds() }
    }

    // ─── public API ────────────────────────────────────────────────────────

    fun enqueue(spec: DlSpec) {
        app.scope.launch {
            ready.await()
            // Enqueuing an id that is already known does nothing, whatever state its item is in.
            if (specs.containsKey(spec.id)) return@launch
            specs[spec.id] = spec
            _items.update {
                // New items start with a total of 0 when any file size in the spec is unknown,
                // because totalOf needs every size above 0.
                it + DlItem(
                    id = spec.id,
                    title = spec.title,
                    kind = spec.kind,
                    state = DlState.QUEUED,
                    bytesDone = 0,
                    bytesTotal = totalOf(spec),
                    speedBps = 0,
                    error = null,
                )
            }
            // Persists the new item and lets pump() start it if a slot is free.
            changed()
        }
    }

    /**
     * Pausing stops the worker but keeps the .part file, so a later resume continues from its
     * length.
     */
    fun pause(id: String) = transition(id, DlState.PAUSED) {
        it.state == DlState.QUEUED || it.state == DlState.RUNNING
    }

    /**
     * Only re-queues; pump() inside changed() decides when it actually runs again.
     */
    fun resume(id: String) = transition(id, DlState.QUEUED) {
        it.state == DlState.PAUSED
    }

    fun retry(id: String) = transition(id, DlState.QUEUED) {
        it.state == DlState.FAILED
    }

    /**
     * A finished download is left alone; anything else, including an unknown id, goes to remove,
     * which returns early when there is no spec.
     */
    fun cancel(id: String) {
        val state = _items.value.firstOrNull { it.id == id }?.state
        if (state != DlState.DONE) remove(id)
    }

    fun remove(id: String) {
        app.scope.launch {
            // Removing the spec first makes a second remove for the same id a no-op.
            val spec = specs.remove(id) ?: return@launch
            stopWork(id)
            _items.update { it.filterNot { d -> d.id == id } }
            // Files, the .part beside them and, for a voice pack, its voice index entries.
            withContext(Dispatchers.IO) { removeFiles(spec) }
            changed()
        }
    }

    /**
     * True only when fileFor finds a DONE item whose destination exists on disk.
     */
    fun isDone(id: String): Boolean = fileFor(id) != null

    /**
     * For a voice pack the returned destination is the pack's folder, not a single file.
     */
    fun fileFor(id: String): File? {
        val spec = specs[id] ?: return null
        if (_items.value.firstOrNull { it.id == id }?.state != DlState.DONE) return null
        val file = dest(spec)
        return if (file.exists()) file else null
    }

    /**
     * Only a lookup; it does not check the item's state.
     */
    fun voiceFile(id: String): File? = voiceIndex[id]

    /**
     * Counts every file under the root, including .part files of unfinished downloads.
     */
    fun totalStorageBytes(): Long =
        root.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    // ─── catalog (GET /api/mobile/downloads) ───────────────────────────────

    fun specFor(p: CatalogPdf, kind: DlKind = DlKind.PDF_UNIT) =
        DlSpec(
            p.id,
            p.title,
            kind,
            listOf(p.url to p.bytes),
            safeName(p.id) + ".pdf",
        )

    /**
     * Any failure, including PremiumRequired or Unauthorized, comes back as a failed Result
     * instead of being thrown.
     */
    suspend fun fetchCatalog(): Result<DlCatalog> = withContext(Dispatchers.IO) {
        runCatching {
            json.decodeFromString<DlCatalog>(
                getJson("https://learnhub.example/api/mobile/downloads"),
            )
        }
    }

    suspend fun voiceSpec(v: CatalogVoice): Result<DlSpec> = withContext(Dispatchers.IO) {
        runCatching {
            // Each manifest entry becomes one URL built from the manifest base and the entry id
            // plus ".mp3", paired with its size.
            val m = json.decodeFromString<VoiceManifest>(getJson(v.url))
            val list = m.files.map {
                ("https://learnhub.example" + m.base + it.id + ".mp3") to it.bytes
            }
            // The destination depends only on the grade, so packs with the same grade share one
            // folder.
            DlSpec(v.id, v.title, DlKind.VOICE_PACK, list, "voice-" + safeName(v.grade))
        }
    }

    @Throws(PremiumRequired::class, IOException::class)
    private fun getJson(url: String): String {
        // Without a signed-in token the request is never sent.
        val token = app.session.state.value
            ?.account?.token ?: throw Unauthorized()
        val req = Request.Builder().url(url)
            .header("Authorization", "Bearer $token").build()
        http.newCall(req).execute().use { r ->
            if (r.code == 403) throw PremiumRequired()
            if (r.code == 401) throw Unauthorized()
            if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
            return r.body.string()
        }
    }

    // ─── internals ─────────────────────────────────────────────────────────

    private fun totalOf(s: DlSpec): Long =
        if (s.urls.all { it.second > 0 }) s.urls.sumOf { it.second } else 0

    /**
     * The stored name is passed through safeName again before being joined to the root.
     */
    internal fun dest(s: DlSpec): File =
        File(root, safeName(s.destName))

    /** A voice pack is always a folder of "<speech id>.mp3" files, even with a single file. */
    private fun targetOf(s: DlSpec, i: Int): File =
        if (s.urls.size == 1 && s.kind != DlKind.VOICE_PACK) dest(s) else File(dest(s), urlFileName(s.urls[i].first))

    /** On-disk bytes for progress: part files for unfinished files. */
    private fun diskBytes(s: DlSpec): Long =
        s.urls.indices.sumOf { i ->
            val t = targetOf(s, i)
            when {
                // A finished file counts its full length, an unfinished one its .part length, a
                // missing one 0; a finished 5 MB file plus a 2 MB part gives 7 MB.
                t.exists() -> t.length()
                else -> File(t.path + ".part").let { p -> if (p.exists()) p.length() else 0L }
            }
        }

    internal fun update(id: String, f: (DlItem) -> DlItem) {
        // Runs inside the flow's atomic update, so concurrent progress writes for different ids do
        // not lose each other.
        _items.update { list -> list.map { if (it.id == id) f(it) else it } }
    }

    private fun transition(id: String, to: DlState, allowed: (DlItem) -> Boolean) {
        app.scope.launch {
            // The allowed check reads the current snapshot; an unknown id is ignored.
            val item = _items.value.firstOrNull { it.id == id } ?: return@launch
            if (!allowed(item)) return@launch
            // Only PAUSED stops running work; moving to QUEUED just flags the item for pump().
            if (to == DlState.PAUSED) stopWork(id)
            update(id) { it.copy(state = to, speedBps = 0, error = null) }
            changed()
        }
    }

    private fun stopWork(id: String) {
        // The call is cancelled first because cancelling the Job alone does not interrupt a
        // blocking execute() or read(). The aborted read then surfaces in the worker as an
        // IOException. The Job stays in [jobs], so a resumed worker waits for it in pump().
        calls.remove(id)?.cancel()
        // Cancels cooperatively; the worker sees it at its next ensureActive or suspension point.
        jobs[id]?.cancel()
    }

    private fun changed() {
        // Both steps read the list as it is now, so the saved state and the set of started jobs
        // match.
        save()
        pump()
    }

    /** Start queued downloads until two run concurrently. */
    private fun pump() {
        // Counting the already running items first and incrementing per start keeps the total at
        // MAX_PARALLEL within one pass; with one running and a cap of two, only the first queued
        // item in list order starts.
        var running = _items.value.count { it.state == DlState.RUNNING }
        for (item in _items.value) {
            if (running >= MAX_PARALLEL) break
            if (item.state != DlState.QUEUED) continue
            running++
            update(item.id) {
                it.copy(
                    state = DlState.RUNNING,
                    bytesDone = specs[it.id]?.let { s -> diskBytes(s) } ?: it.bytesDone,
                )
            }
            val prev = jobs[item.id]
            jobs[item.id] = app.scope.launch(Dispatchers.IO) {
                // Joining the previous worker first keeps two workers from writing the same .part
                // file at once.
                prev?.cancelAndJoin()
                work(item.id)
            }
        }
    }

    /**
     * Worker coroutine: downloads the spec, retrying with backoff on network
     * errors. Pause/cancel cancel the whole Job, so the loop dies and the
     * `.part` file is kept for a later resume.
     */
    internal suspend fun work(id: String) {
        // If the spec was removed meanwhile the worker exits without touching the item.
        val spec = specs[id] ?: return
        var attempt = 0
        while (true) {
            try {
                downloadAll(spec)
                finish(id, DlState.DONE, null)
                return
            } catch (e: HttpFail) {
                // HttpFail comes from a 4xx response and fails the item at once, without retries.
                finish(id, DlState.FAILED, e.message)
                return
            } catch (e: IOException) {
                // After stopWork the aborted read throws IOException; ensureActive rethrows the
                // cancellation so a pause or remove is never counted as a failed attempt.
                coroutineContext.ensureActive() // cancelled → exit silently
                attempt++
                if (attempt > MAX_RETRY) {
                    finish(id, DlState.FAILED, e.message ?: "Ağ hatası")
                    return
                }
                // Backoff doubles per attempt: 1 s after the first failure, 2 s after the second,
                // 4 s after the third.
                delay(1000L shl (attempt - 1))
            }
        }
    }

    /** Apply a terminal state only if THIS run is still current (not paused/removed). */
    private fun finish(id: String, state: DlState, error: String?) {
        var applied = false
        _items.update { list ->
            applied = false
            list.map { item ->
                if (item.id != id || item.state != DlState.RUNNING) return@map item
                applied = true
                item.copy(
                    state = state,
                    speedBps = 0,
                    error = error,
                    // A finished item is complete: pin progress to its true size.
                    bytesTotal = if (state == DlState.DONE) item.bytesDone else item.bytesTotal,
                )
            }
        }
        // A stale run changes nothing and leaves the job map and persistence alone.
        if (!applied) return
        jobs.remove(id)
        // Saving and pumping the next queued item happen in a new coroutine, outside this worker.
        app.scope.launch { changed() }
    }

    @Throws(IOException::class)
    private suspend fun downloadAll(spec: DlSpec) {
        // Bytes of earlier files in the spec, so progress for a multi-file pack is cumulative.
        var base = 0L
        for ((i, u) in spec.urls.withIndex()) {
            val target = targetOf(spec, i)
            // Already completed files are skipped but still counted toward progress, so an
            // interrupted pack resumes at its first missing file.
            if (target.exists()) { base += target.length(); continue }
            target.parentFile?.mkdirs()
            val part = File(target.path + ".part")
            fetch(spec.id, u.first, part, u.second, base)
            try {
                // Renaming makes the target appear only once complete, which diskBytes, load and
                // fileFor rely on; if atomic moves are unsupported it falls back to a replacing
                // move.
                Files.move(
                    part.toPath(),
                    target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(
                    part.toPath(),
                    target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }
            base += target.length()
            if (spec.kind == DlKind.VOICE_PACK) {
                // Voice files become playable through voiceFile as soon as each one lands, before
                // the whole pack finishes.
                voiceIndex[target.name.removeSuffix(".mp3")] = target
            }
        }
    }

    /** Streams [url] into [part], resuming from what is already on disk. */
    private suspend fun fetch(id: String, url: String, part: File, expected: Long, base: Long) {
        withContext(Dispatchers.IO) {
            var have = if (part.exists()) part.length() else 0L
            // A part already at its expected size needs no request; when the size is unknown (0) a
            // request is always made.
            if (expected > 0 && have >= expected) return@withContext
            val req = Request.Builder().url(url)
                .apply { if (have > 0) header("Range", "bytes=$have-") }
                .build()
            val call = http.newCall(req)
            // Registered so stopWork can cancel this call from another thread.
            calls[id] = call
            try {
                call.execute().use { r ->
                    if (!r.isSuccessful) {
                        // A 4xx ends the download for good via HttpFail, while a 5xx is thrown as
                        // IOException and retried by work().
                        if (r.code in 400..499) throw HttpFail("HTTP ${r.code}")
                        throw IOException("HTTP ${r.code}")
                    }
                    // 206: the server resumed at [have]; anything else restarts the file.
                    val append = r.code == 206
                    // With a plain 200 the part is overwritten from the start; if 3 MB were on
                    // disk, progress drops back to base plus 0.
                    if (!append) have = 0L
                    r.body.byteStream().use { input ->
                        FileOutputStream(part, append).use { out ->
                            val buf = ByteArray(64 * 1024)
                            while (true) {
                                // Stops between reads once the worker's Job is cancelled.
                                ensureActive()
                                val n = input.read(buf)
                                if (n < 0) break
                                out.write(buf, 0, n)
                                have += n
                                // Progress is cumulative across files: with base 5 MB and 1 MB
                                // read here, bytesDone is 6 MB.
                                val done = base + have
                                update(id) { it.copy(bytesDone = done) }
                            }
                        }
                    }
                }
            } finally {
                // The two-argument remove drops the entry only if it is still this call, so a
                // newer worker's call stays registered.
                calls.remove(id, call)
            }
        }
    }

    /** Smooth ~1s speed sampling, independent of stream-write cadence. */
    private suspend fun sampleSpeeds() {
        // Last seen byte count per running id, kept only by this loop.
        val last = HashMap<String, Long>()
        while (true) {
            delay(1_000)
            _items.update { list ->
                list.map { item ->
                    if (item.state != DlState.RUNNING) {
                        last.remove(item.id)
                        // A stopped item keeps the same object unless its speed needs zeroing.
                        return@map if (item.speedBps != 0L) item.copy(speedBps = 0) else item
                    }
                    // The first sample of an item gives a delta of 0, and a drop (as when a file
                    // restarts from 0) is clamped to 0; going from 4 MB to 5 MB gives 1 MB.
                    val delta = (item.bytesDone - (last[item.id] ?: item.bytesDone)).coerceAtLeast(0)
                    last[item.id] = item.bytesDone
                    item.copy(speedBps = emaSpeed(item.speedBps, delta))
                }
            }
        }
    }

    // ─── persistence ───────────────────────────────────────────────────────

    private fun save() {
        app.scope.launch(Dispatchers.IO) {
            saveLock.withLock {
                // Items without a spec are skipped, and URLs and sizes are stored as two parallel
                // lists.
                val saved = _items.value.mapNotNull { d ->
                    val s = specs[d.id] ?: return@mapNotNull null
                    Saved(s.id, s.title, s.kind.name, s.urls.map { it.first },
                        s.urls.map { it.second }, s.destName, d.state.name, d.error)
                }
                app.prefs.edit { it[KEY] = json.encodeToString(SavedAll(saved)) }
            }
        }
    }

    private suspend fun load() {
        try {
            // Reads a single snapshot of the preferences.
            val prefs = app.prefs.data.first()
            val saved = prefs[KEY]?.let {
                // Unreadable JSON is treated as no saved list.
                runCatching { json.decodeFromString<SavedAll>(it) }.getOrNull()
            }
            val restored = (saved?.items ?: emptyList()).mapNotNull { s ->
                val kind = DlKind.entries.firstOrNull { it.name == s.kind } ?: return@mapNotNull null
                // Zipping pairs URLs with sizes by position; extra entries in the longer list are
                // dropped.
                val spec = DlSpec(s.id, s.title, kind, s.urls.zip(s.sizes), s.dest)
                // An unknown state name restores as FAILED.
                val state = DlState.entries.firstOrNull { it.name == s.state } ?: DlState.FAILED
                // A record claiming DONE is trusted only while its files exist.
                if (state == DlState.DONE &&
                    spec.urls.indices.any { !targetOf(spec, it).exists() }
                ) return@mapNotNull null
                specs[spec.id] = spec
                // Progress for a restored item comes from files on disk, not from the saved
                // record.
                val bytes = diskBytes(spec)
                DlItem(
                    spec.id, spec.title, kind,
                    state = restoredState(state),
                    bytesDone = bytes,
                    bytesTotal = if (state == DlState.DONE) bytes else totalOf(spec),
                    speedBps = 0,
                    error = s.error,
                )
            }
            // Restored records go in front of anything already listed.
            _items.update { restored + it }
            // Re-index completed voice files.
            specs.values.filter { it.kind == DlKind.VOICE_PACK }.forEach { s ->
                s.urls.indices.map { targetOf(s, it) }.filter { it.exists() }.forEach {
                    // Only files that exist are indexed, so a partly downloaded pack exposes just
                    // its finished files.
                    voiceIndex[it.name.removeSuffix(".mp3")] = it
                }
            }
        } finally {
            // Completing in finally means enqueue never waits forever, even if reading or decoding
            // throws.
            ready.complete(Unit)
        }
    }
}
