/*
 * Drives the app through language changes on the profile screen and checks how the change reaches
 * the fake server in three cases: reachable, blocked by another device's hold, and offline. While
 * reachable, the new language shows up on the server. Under the hold, only the local state changes
 * and no unique "sync" work is left enqueued. While offline, a change enqueues that work, and a
 * SyncWorker run by hand after the server comes back pushes the latest value.
 */
package app.obmetro

import android.os.Looper
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import app.obmetro.data.SyncWorker
import app.obmetro.data.lang
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SyncTest : AppTest() {
    private fun serverLang(email: String) = server.progressOf(email)?.lang
    /**
     * True when any work in the unique "sync" chain is ENQUEUED; it blocks up to 10 s on the
     * WorkManager future.
     */
    private fun syncQueued() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("sync").get(10, TimeUnit.SECONDS).any { it.state == WorkInfo.State.ENQUEUED }
    /**
     * Idles the main looper 50 times with 30 ms sleeps, about 1.5 s, so pending work can finish
     * before the negative checks below.
     */
    private fun settle() = repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(30) }

    /** Live sync pushes a change; another device's hold keeps ours out, unretried; offline, SyncWorker is queued. */
    @Test fun liveSyncOtherDeviceAndBackgroundRetry() {
        // Clears "sync" work left by earlier tests so syncQueued starts out false.
        WorkManager.getInstance(app).cancelUniqueWork("sync").result.get(10, TimeUnit.SECONDS)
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
        // The server still holds "en" after settling, so the rejected push was not retried, and
        // nothing was queued for later either.
        assertEquals("en", serverLang(email))
        assertEquals(false, syncQueued())

        server.releaseDevice(email)
        server.offline = true
        compose.onNodeWithContentDescription("English").performScrollTo().performClick()
        waitFor { syncQueued() }
        // A second offline change, so the worker must send the latest local value "tr" and not the
        // "en" that was current when the work was queued.
        compose.onNodeWithContentDescription("Türkçe").performScrollTo().performClick()
        waitFor { app.progress.state.value.lang == "tr" }
        settle()
        server.offline = false
        // The queued worker's pass brings the server up to date.
        val wm = WorkManagerImpl.getInstance(app)
        // Builds WorkerParameters by hand to run SyncWorker at once instead of through
        // WorkManager's scheduling; the progress and foreground updaters throw, so any such call
        // fails the test.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            Runnable::run, Dispatchers.Default, wm.workTaskExecutor, wm.configuration.workerFactory,
            { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") })
        assertEquals(ListenableWorker.Result.success(), offMain { SyncWorker(app, params).doWork() })
        assertEquals("tr", serverLang(email))
    }
}
