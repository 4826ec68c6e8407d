/*
 * Reads a queue of Speech items aloud one at a time. For each item it picks a bundled asset MP3, a
 * course-local file or a server TTS stream, all played through ExoPlayer, or else the device
 * TextToSpeech engine. readAloud fills the queue and calls next. Each completion (player ENDED, or
 * device onDone or onError) calls next again until the queue is empty. A generation counter,
 * raised by stop, tags device utterances so that callbacks from an abandoned sequence are ignored.
 * A stall timeout and one delayed retry move a failing network item over to device TTS.
 */
package app.obmetro.audio

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import app.obmetro.domain.Speech
import app.obmetro.domain.speechId
import app.obmetro.domain.toSpeechLang
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

/** Kaydedilmiş MP3 > lokal dosya > sunucu TTS > cihaz TTS zinciri. */
class Speaker(
    private val context: Context,
    private val token: () -> String?,
    private val enabled: () -> Boolean,
    /** cache key → lokal kurs sesi dosyası, yoksa null */
    private val local: (String) -> File? = { null },
) {
    private val main = Handler(Looper.getMainLooper())
    // Asset names under tts with the .mp3 suffix removed, so a speechId can be looked up directly;
    // a missing folder gives an empty set.
    private val recorded = (context.assets.list("tts") ?: emptyArray())
        .map { it.removeSuffix(".mp3") }.toHashSet()
    // Shared with the player's data source; next sets its Authorization header before each server
    // item, so every request carries the token current at that moment.
    private val http = DefaultHttpDataSource.Factory()
        .setConnectTimeoutMs(5_000)
        .setReadTimeoutMs(READ_TIMEOUT)
    private var queue = ArrayDeque<Speech>()
    private var active: List<Speech>? = null
    // Whoever started the current sequence; stop(from) compares against it, and stop itself does
    // not clear it.
    private var owner: Any? = null
    private var current: Speech? = null
    // Used as the device utterance id; stop increments it, so late onDone or onError calls from an
    // earlier utterance fail the id check.
    private var generation = 0
    // Allows exactly one delayed player retry per item; next resets it.
    private var retried = false
    private var deviceReady = false

    /** Sıra hazırlanıyor; ilk ses çalmaya başlayınca false olur. */
    val loading = MutableStateFlow(false)

    // Created on first use. READY cancels the stall timeout and clears loading, and ENDED advances
    // the queue.
    private val player: ExoPlayer by lazy {
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(DefaultDataSource.Factory(context, http)),
            )
            .build().apply {
                addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(state: Int) {
                        if (state == Player.STATE_READY) {
                            main.removeCallbacks(timeout)
                            loading.value = false
                        }
                        if (state == Player.STATE_ENDED) next()
                    }

                    // The first error re-prepares the same item after 800 ms; a second error on
                    // that item hands it to device TTS.
                    override fun onPlayerError(error: PlaybackException) {
                        if (!retried) {
                            retried = true
                            main.postDelayed(retry, 800)
                        } else {
                            current?.let { speakOnDevice(it) }
                        }
                    }
                })
            }
    }

    private val deviceTts: TextToSpeech

    init {
        // deviceReady becomes true only when the asynchronous engine init reports SUCCESS, so
        // device fallback is unavailable until then.
        deviceTts = TextToSpeech(context.applicationContext) { status ->
            deviceReady = status == TextToSpeech.SUCCESS
        }
        deviceTts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String) {}
            override fun onDone(id: String) {
                // Posted to the main looper so the generation check and next run there, not on the
                // engine's callback thread.
                main.post { if (id == generation.toString()) next() }
            }
            @Deprecated("Deprecated in Java")
            override fun onError(id: String) {
                main.post { if (id == generation.toString()) next() }
            }
        })
    }

    private val retry = Runnable { player.prepare() }
    // Runs 8 s after a player item starts preparing unless READY came first. It switches to device
    // TTS only if that language is available; otherwise the player keeps trying.
    private val timeout = Runnable {
        val speech = current?.takeIf { deviceCan(it) }
        speech?.let { speakOnDevice(it) }
    }

    /** Tek metni seslendirir. */
    fun say(text: String, owner: Any? = null, lang: String = "tr-TR") {
        speakAll(listOf(Speech(text, lang)), owner)
    }

    fun speakAll(items: List<Speech>, owner: Any? = null) {
        if (!enabled()) {
            stop()
            return
        }
        readAloud(items, owner)
    }

    /** Sırayı baştan seslendirir; aynı sıra hazırlanırken gelen çağrı yok sayılır. */
    fun readAloud(items: List<Speech>, owner: Any? = null) {
        // Lists are compared by equality, so a repeated call with the same items is ignored while
        // the first is still loading.
        if (loading.value && items == active) return // aynı sıra zaten hazırlanıyor
        stop() // meşgulse de stop(): eski sıra yarım kalmasın
        if (items.isEmpty()) return
        this.owner = owner
        active = items
        queue = ArrayDeque(items)
        loading.value = true
        next()
    }

    /**
     * Slaytı çalmadan önce kayıtlı veya lokal olmayan sesleri sunucudan iste
     * (readAloud ile aynı lokal>api yolu).
     */
    suspend fun prefetch(items: List<Speech>) {
        withContext(Dispatchers.IO) {
            items.forEach { raw ->
                ensureActive()
                // Text is converted the same way next converts it, so the speechId checked here
                // matches the one playback will look up.
                val speech = raw.copy(text = toSpeechLang(raw.text, raw.lang))
                val token = token()
                if (!enabled()) return@forEach
                val id = speechId(speech.text, speech.lang)
                // Skips exactly the items next would not fetch from the server: recorded, local,
                // no token or offline.
                if (id in recorded || local(id) != null || token == null || !online()) return@forEach
                // The body is read fully and discarded; runCatching swallows any failure, so the
                // remaining items are still requested.
                runCatching {
                    (URL(ttsUrl(speech.text, speech.lang)).openConnection() as HttpURLConnection).run {
                        connectTimeout = 5_000
                        readTimeout = READ_TIMEOUT
                        setRequestProperty("Authorization", "Bearer $token")
                        try {
                            inputStream.use { it.readBytes() }
                        } finally {
                            disconnect()
                        }
                    }
                }
            }
        }
    }

    private fun ttsUrl(text: String, lang: String) =
        "https://speech.example/api/tts?l=$lang&t=${Uri.encode(text)}"

    private fun next() {
        main.removeCallbacks(timeout)
        main.removeCallbacks(retry)
        retried = false
        // Each item is converted when it is dequeued; a null here means the queue is exhausted and
        // the sequence ends.
        current = queue.removeFirstOrNull()?.let { it.copy(text = toSpeechLang(it.text, it.lang)) }
        val speech = current ?: run {
            loading.value = false
            active = null
            return
        }
        val id = speechId(speech.text, speech.lang)
        val source = when {
            id in recorded -> "asset:///tts/$id.mp3"
            local(id) != null -> Uri.fromFile(local(id)).toString() // kurs sesi
            // The return leaves next; the device path calls next again through its utterance
            // callbacks.
            !online() || token() == null -> return speakOnDevice(speech)
            else -> {
                http.setDefaultRequestProperties(mapOf("Authorization" to "Bearer ${token()}"))
                ttsUrl(speech.text, speech.lang)
            }
        }
        player.setMediaItem(MediaItem.fromUri(source))
        player.prepare()
        player.playWhenReady = true
        // Arms the stall timeout; READY, next, speakOnDevice or stop cancels it.
        main.postDelayed(timeout, 8_000)
    }

    // en-US maps to Locale.US; any other lang is spoken as Turkish.
    private fun localeOf(speech: Speech) =
        if (speech.lang == "en-US") Locale.US else Locale.forLanguageTag("tr-TR")

    private fun deviceCan(speech: Speech) =
        deviceReady && deviceTts.isLanguageAvailable(localeOf(speech)) >= TextToSpeech.LANG_AVAILABLE

    private fun speakOnDevice(speech: Speech) {
        main.removeCallbacks(timeout)
        main.removeCallbacks(retry)
        player.stop()
        loading.value = false
        // If the engine is not ready or lacks the language, the item is skipped via next so the
        // queue does not stall.
        if (deviceReady && deviceTts.setLanguage(localeOf(speech)) >= TextToSpeech.LANG_AVAILABLE) {
            deviceTts.speak(speech.text, TextToSpeech.QUEUE_FLUSH, null, generation.toString())
        } else {
            next()
        }
    }

    /** from verilirse yalnız sırayı başlatan sahip durdurabilir. */
    fun stop(from: Any? = null) {
        // With no from, any caller stops playback; with from, only the owner that started the
        // sequence can stop it.
        if (from != null && from != owner) return
        // Invalidates the id of any utterance still speaking, so its onDone does not advance a new
        // queue.
        generation++
        main.removeCallbacks(timeout)
        main.removeCallbacks(retry)
        queue.clear()
        current = null
        active = null
        loading.value = false
        player.stop()
        if (deviceReady) deviceTts.stop()
    }

    private fun online(): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        // With no connectivity service, no active network or no capabilities, the device counts as
        // offline.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        // Requires a validated network, not just a connected one, before server TTS is tried.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private companion object {
        /**
         * Read timeout in milliseconds, used by both player streams and prefetch requests.
         */
        const val READ_TIMEOUT = 25_000
    }
}
