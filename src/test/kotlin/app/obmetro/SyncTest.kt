package app.obmetro

import android.os.Looper
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.obmetro.data.lang
import app.obmetro.data.syncProgress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** WorkManager as the manifest's startup provider sets it up (Robolectric does not run that provider). */
fun ObmetroApp.workManager(): WorkManager = runCatching { WorkManager.getInstance(this) }
    .getOrElse { WorkManager.initialize(this, Configuration.Builder().build()); WorkManager.getInstance(this) }

class SyncTest : AppTest() {
    private fun serverLang(email: String) = server.progressOf(email)?.lang
    private fun syncQueued() = app.workManager().getWorkInfosForUniqueWork("sync").get().any { it.state == WorkInfo.State.ENQUEUED }
    private fun settle() = repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(30) }

    /** Live sync pushes a change; another device's hold keeps ours out, unretried; offline, SyncWorker is queued. */
    @Test fun liveSyncOtherDeviceAndBackgroundRetry() {
        app.workManager().cancelUniqueWork("sync").result.get()
        val email = signedIn()
        launch()
        waitForText("Ada")
        compose.onNodeWithText("Profil").performClick()
        compose.onNodeWithContentDescription("English").performScrollTo().performClick()
        waitFor { serverLang(email) == "en" }

        server.holdByOtherDevice(email)
        compose.onNodeWithContentDescription("Türkçe").performScrollTo().performClick()
        waitFor { app.progress.state.value.lang == "tr" }
        settle()
        assertEquals("en", serverLang(email))
        assertEquals(false, syncQueued())

        server.releaseDevice(email)
        server.offline = true
        compose.onNodeWithContentDescription("English").performScrollTo().performClick()
        waitFor { syncQueued() }
        server.offline = false
        // The worker's pass, run through the app: it brings the server up to date.
        runBlocking { app.syncProgress(); app.flushHomework() }
        assertEquals("en", serverLang(email))
    }
}
