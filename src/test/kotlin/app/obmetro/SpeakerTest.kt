/*
 * Checks how app.speaker chooses a voice. Without a validated network it uses the device's
 * TextToSpeech. Online, it plays a downloaded voice-pack file when one matches the text, and
 * otherwise requests /api/tts. Server requests are detected by copying System.err into a buffer
 * and searching it, and the original stream is restored in finally. Robolectric shadows provide
 * the TTS engine and the network state.
 */
package app.obmetro

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.speech.tts.TextToSpeech
import app.obmetro.domain.speechId
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowTextToSpeech

class SpeakerTest : AppTest() {
    /** Without a validated network the device speaks; online, a voice pack's file stands in for server speech. */
    @Test fun deviceFallbackVoicePackAndServerSpeech() {
        val log = ByteArrayOutputStream()
        val err = System.err
        // Every byte written to stderr goes both to the real stream and to log, so output stays
        // visible while the test searches it.
        System.setErr(PrintStream(object : OutputStream() {
            override fun write(b: Int) { err.write(b); log.write(b) }
        }, true))
        try {
            ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("tr-TR"))
            val email = signedIn()
            server.makePremium(email)
            server.addVoicePack("ses1", "1", "Sesli sorular", listOf(speechId("Aferin Ada", "tr-TR")))
            launch()
            waitForText("Ada")
            // Reading app.speaker here, before waiting for a TextToSpeech instance, gives it the
            // chance to create one.
            app.speaker
            waitFor { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
            val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            // The engine is reported ready by calling its init listener with SUCCESS.
            tts.onInitListener.onInit(TextToSpeech.SUCCESS)

            // Robolectric's network is not validated: the device voice reads.
            app.speaker.say("Merhaba Ada")
            waitFor { tts.lastSpokenText == "Merhaba Ada" }
            // No /api/tts line in the log means nothing was fetched from the server.
            assertFalse(log.toString().contains("/api/tts"))

            val cm = app.getSystemService(ConnectivityManager::class.java)!!
            // Marks the active network as validated, so later speech may go online.
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            })
            // Takes the catalog's single voice pack and resolves its spec; getOrThrow fails the
            // test on any error.
            val pack = runBlocking { app.downloads.voiceSpec(app.downloads.fetchCatalog().getOrThrow().voicePacks.single()).getOrThrow() }
            app.downloads.enqueue(pack)
            // Waits until a file exists for this exact phrase and locale.
            waitFor { app.downloads.voiceFile(speechId("Aferin Ada", "tr-TR")) != null }

            app.speaker.say("Aferin Ada")
            // Idles the main looper fifty times, about one second in all, so the first phrase
            // plays before the next say.
            repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
            app.speaker.say("Bugün hava güzel")
            waitFor { log.toString().contains("GET speech.example/api/tts?l=tr-TR&t=" + Uri.encode("Bugün hava güzel")) }
            // "Aferin Ada" was never requested, because the pack's file served it.
            assertFalse(log.toString().contains(Uri.encode("Aferin Ada")))
        } finally {
            System.setErr(err)
        }
    }
}
