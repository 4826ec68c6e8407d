package app.obmetro

import android.app.Application
import android.webkit.CookieManager
import android.webkit.WebStorage
import androidx.core.content.pm.PackageInfoCompat
import app.obmetro.audio.Speaker
import app.obmetro.data.Api
import app.obmetro.data.ApiUser
import app.obmetro.data.AppVersion
import app.obmetro.data.Assignment
import app.obmetro.data.Delivery
import app.obmetro.data.DownloadCenter
import app.obmetro.data.HomeworkQueue
import app.obmetro.data.HwReply
import app.obmetro.data.OtherDeviceActive
import app.obmetro.data.ProgressStore
import app.obmetro.data.QueuedResult
import app.obmetro.data.ReportQueue
import app.obmetro.data.SessionStore
import app.obmetro.data.SyncWorker
import app.obmetro.data.Unauthorized
import app.obmetro.data.json
import app.obmetro.data.lang
import app.obmetro.data.setLang
import app.obmetro.data.voiceOn
import app.obmetro.data.syncProgress
import app.obmetro.domain.BankItem
import app.obmetro.domain.Catalog
import app.obmetro.domain.Games
import app.obmetro.domain.Rewards
import app.obmetro.domain.Translated
import app.obmetro.domain.applyLanguage
import app.obmetro.domain.hydrate
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import java.util.concurrent.ConcurrentHashMap

/**
 * Live-sync cadence (ms).
 */
private const val LIVE_SYNC_MS = 20_000L

/** Process-wide services: session, progress, sync, homework and the content catalogs. */
class ObmetroApp : Application() {
    /**
     * SupervisorJob keeps one failed child from cancelling the others.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    var api = Api()
    val session: SessionStore by lazy { SessionStore(this, scope) }
    /** Every saved progress change requests a sync. */
    val progress: ProgressStore by lazy { ProgressStore(this) { requestSync() } }

    private val homeworkQueue: HomeworkQueue by lazy { HomeworkQueue(this) }
    /** One queue for every quiz screen, so their adds and flushes share its locks. */
    val reports: ReportQueue by lazy { ReportQueue(this) }
    private val homeworkLock = Mutex()
    /** Latest homework list from the server (null until loaded). */
    val homework = MutableStateFlow<List<Assignment>?>(null)

    /** Conflated sync requests, drained only by [syncLoop]: many requests collapse into one flush. */
    private val syncRequests = Channel<Unit>(Channel.CONFLATED)
    fun requestSync() { syncRequests.trySend(Unit) }

    private var liveSync: Job? = null

    /** Requests a sync and refreshes the account every 20 s until stopped. */
    fun startLiveSync() {
        // Cancelling first keeps at most one loop running.
        liveSync?.cancel()
        liveSync = scope.launch {
            while (true) {
                requestSync()
                // An unauthorized token signs out here, so later passes skip the refresh.
                session.state.value?.account?.let { refreshAccount(it.token) }
                delay(LIVE_SYNC_MS)
            }
        }
    }

    fun stopLiveSync() {
        liveSync?.cancel()
        // One last flush after the loop stops.
        requestSync()
    }

    val speaker: Speaker by lazy {
        Speaker(this, { session.state.value?.account?.token }, { progress.state.value.voiceOn }, { downloads.voiceFile(it) })
    }
    val downloads: DownloadCenter by lazy { DownloadCenter(this) }
    val progressReady = MutableStateFlow(false)
    /** Signed-in account as last returned by the server. */
    val me = MutableStateFlow<ApiUser?>(null)
    /** Newer app version when one is available, else null. */
    val update = MutableStateFlow<AppVersion?>(null)

    /** Catalog skeleton from assets; grade contents are loaded separately by [loadGrade]. */
    internal val skeleton: Catalog by lazy {
        json.decodeFromString(Catalog.serializer(), assets.open("catalog.json").bufferedReader().use { it.readText() })
    }
    /**
     * Concurrent set, since loadGrade reads it on Dispatchers.Default.
     */
    private val loadedGrades = ConcurrentHashMap.newKeySet<String>()
    val rewards: Rewards by lazy {
        json.decodeFromString(Rewards.serializer(), assets.open("rewards.json").bufferedReader().use { it.readText() })
    }
    val games: Games by lazy {
        json.decodeFromString(Games.serializer(), assets.open("games.json").bufferedReader().use { it.readText() })
    }
    /**
     * Read without the lock by the catalog getters.
     */
    @Volatile private var trCat: Catalog? = null
    @Volatile private var enCat: Catalog? = null
    /** English dictionaries, loaded on first use. */
    @Volatile private var enData: Pair<Map<String, Translated>, Map<String, String>>? = null

    /** The live TR catalog (grades merged in as they load). */
    val trCatalog: Catalog get() = trCat ?: skeleton
    /** The catalog in the chosen UI language. */
    val catalog: Catalog
        get() {
            // Until loadEnglish has finished, English users see the TR catalog.
            if (progress.state.value.lang == "en") enCat?.let { return it }
            return trCatalog
        }
    fun gradeLoaded(id: String) = loadedGrades.contains(id)

    /** Lazy per-grade content load (parse + hydrate off the main thread, then publish). */
    suspend fun loadGrade(id: String) {
        withContext(Dispatchers.Default) {
            if (loadedGrades.contains(id)) return@withContext
            if (skeleton.grades.none { it.id == id }) return@withContext
            val items = json
                .decodeFromString(
                    MapSerializer(String.serializer(), ListSerializer(BankItem.serializer())),
                    assets.open("catalog/$id.json").bufferedReader().use { it.readText() })
            // Publish the hydrated grade and, if the English dictionaries are loaded, the retranslated tree.
            synchronized(this@ObmetroApp) {
                // Rebuilding from trCatalog inside the lock means each grade merges into the tree
                // that already holds grades published by other loads, so concurrent loads of
                // different grades do not drop one another.
                trCat = Catalog(trCatalog.grades.map { if (it.id == id) hydrate(it, items) else it })
                loadedGrades.add(id)
                // Keeps the English tree in step: a grade loaded after the dictionaries is
                // retranslated here, since loadEnglish only translated the grades present at that
                // moment.
                enData?.let { (enMap, titles) -> enCat = applyLanguage(trCatalog, "en", enMap, titles) }
            }
        }
    }

    /** Build the English dicts + full EN tree once (idempotent). */
    suspend fun loadEnglish() {
        withContext(Dispatchers.Default) {
            if (enData != null) return@withContext
            val en = json.decodeFromString(MapSerializer(String.serializer(), Translated.serializer()), assets.open("i18n-en.json").bufferedReader().use { it.readText() })
            val titles = json.decodeFromString(MapSerializer(String.serializer(), String.serializer()), assets.open("i18n-en-titles.json").bufferedReader().use { it.readText() })
            // enData and enCat are set together under the same lock as loadGrade, so a grade load
            // either sees neither or both.
            synchronized(this@ObmetroApp) {
                enData = en to titles
                enCat = applyLanguage(trCatalog, "en", en, titles)
            }
        }
    }

    /** Switch UI language; loads the English dictionaries first when needed. */
    suspend fun setLang(lang: String) {
        // The dictionaries load before the language changes, so the catalog getter finds enCat on
        // the first read in English.
        if (lang == "en") loadEnglish()
        progress.update { it.setLang(lang) }
    }

    override fun onCreate() {
        super.onCreate()
        // Serialized flush worker, the only consumer of the request channel.
        scope.launch { syncLoop() }
        // Watch sign-in state: each (email, token) change opens that account's progress, merges the
        // server's copy and sets progressReady; on leaving a signed-in session, wipes the web data.
        scope.launch {
            // Web data is cleared only on a signed-in to signed-out transition, not when the app
            // starts signed out; filterNotNull skips the not-yet-loaded session.
            SessionPairFlow(session.state.filterNotNull()).distinctUntilChanged()
                .collect(AccountCollector(this@ObmetroApp))
        }
    }

    private suspend fun syncLoop() {
        // With a conflated channel, any number of requests made during a flush lead to exactly one
        // more pass.
        for (ignored in syncRequests) {
            // Nothing is flushed before progress is ready.
            if (!progressReady.value) continue
            // Unauthorized and OtherDeviceActive are not retried; network and parse failures are
            // handed to SyncWorker. The homework flush below runs after any of these outcomes.
            try { syncProgress() }
            catch (_: Unauthorized) { }
            catch (_: OtherDeviceActive) { }
            catch (_: IOException) { SyncWorker.enqueue(this) /* retry in the background */ }
            catch (_: SerializationException) { SyncWorker.enqueue(this) }
            flushHomework()
        }
    }

    /** Per-account homework-queue key: the signed-in account's e-mail, null when signed out. */
    private val userKey: String?
        get() = session.state.value?.account?.email

    /** Drain the current account's queued homeworks under [homeworkLock]. Returns the number delivered;
     *  if some stay queued, the homework list is re-read. */
    suspend fun flushHomework(): Int {
        val key = userKey ?: return 0
        val token = session.state.value?.account?.token ?: return 0
        return homeworkLock.withLock {
            val before = homeworkQueue.read(key).size
            // An empty queue costs no network call.
            if (before == 0) return@withLock 0
            val delivered = homeworkQueue.flush(key) { r -> api.postHomework(token, r).delivery }
            // Keeps the previous list when the re-read yields null.
            if (delivered < before) homework.value = api.homework(token) ?: homework.value
            delivered
        }
    }

    /** Flush queued posts first, then re-read the homework list. */
    suspend fun refreshHomework() {
        val token = session.state.value?.account?.token ?: return
        flushHomework()
        api.homework(token)?.let { homework.value = it }
    }

    /** Submit a result. RETRY queues it and schedules a background sync; OK refreshes the homework list.
     *  Without a session nothing is sent and DROP is returned. */
    suspend fun submitHomework(r: QueuedResult): HwReply {
        val account = session.state.value?.account ?: return HwReply(Delivery.DROP)
        val reply = api.postHomework(account.token, r)
        // Only RETRY is queued; OK and DROP return at once, and the OK refresh runs on scope so
        // the caller does not wait for it.
        if (reply.delivery != Delivery.RETRY) {
            if (reply.delivery == Delivery.OK) scope.launch {
                api.homework(account.token)?.let { homework.value = it }
            }
            return reply
        }
        // Queued under the e-mail, the same key flushHomework reads through userKey.
        homeworkQueue.add(account.email, r)
        SyncWorker.enqueue(this)
        return reply
    }

    /** Removes WebView cookies and web storage. */
    internal fun clearWebData() {
        // Errors are swallowed; if cookie removal throws, web storage is not cleared.
        runCatching {
            CookieManager.getInstance().removeAllCookies(null)
            WebStorage.getInstance().deleteAllData()
        }
    }

    /** Publishes a newer available app version to [update]; network and parse errors are ignored. */
    suspend fun checkUpdate() {
        val installed = PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
        try {
            val version = api.appVersion("/api/mobile/version")
            // A server version that is not newer clears update, e.g. installed 42 and server code
            // 42 gives null.
            update.value = if (version.available && version.code > installed) version else null
        } catch (_: IOException) {
        } catch (_: SerializationException) {
        }
    }

    /** Reloads the account; an unauthorized token signs out, network errors are ignored. */
    suspend fun refreshAccount(token: String) {
        try {
            val user = api.me(token)
            me.value = user
            session.refresh(user.name, user.premium, user.role)
        } catch (e: Unauthorized) {
            session.signOut()
        } catch (_: IOException) {
        }
    }
}
