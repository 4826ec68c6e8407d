package app.obmetro.data

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.obmetro.ObmetroApp
import java.io.IOException
import java.util.concurrent.TimeUnit

/** Runs when the network comes back: reconciles progress and posts whatever homework is
 *  waiting. Android's scheduler decides *when*; this class only decides *what*. */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext as ObmetroApp
        // Unauthorized extends IOException, so its catch must stay above the IOException one, or
        // rejected credentials would be retried.
        return try {
            app.syncProgress()
            // Progress syncs first. A positive count from flushHomework asks WorkManager to run
            // the job again later.
            if (app.flushHomework() > 0) Result.retry() else Result.success()
        } catch (e: Unauthorized) {
            // Credentials rejected: retrying can't help, so the job ends as done.
            Result.success()
        } catch (e: IOException) {
            // Other I/O failures retry under WorkManager's backoff.
            Result.retry()
        }
    }

    companion object {
        /** Schedules one sync once the network is up; WorkManager waits until the
         *  constraint is actually met. */
        fun enqueue(context: Context) {
            val request = OneTimeWorkRequest.Builder(SyncWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                // Short delay so posts made close together share one job.
                .setInitialDelay(3L, TimeUnit.SECONDS)
                .build()
            // KEEP, not REPLACE: a fresh post doesn't reset the delay of a job already
            // waiting.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "sync", ExistingWorkPolicy.KEEP, request,
            )
        }
    }
}

/** One reconciliation pass: fetch the remote blob, merge, write back only if it differs. */
suspend fun ObmetroApp.syncProgress() {
    // With no signed-in account there is nothing to sync, and the pass returns quietly.
    val account = session.state.value?.account ?: return
    val remote = api.getProgress(account.token)
    val merged = progress.merge(remote)
    // Nothing to write when the merge left the remote blob as it was.
    if (merged.long("savedAt") <= 0 || merged == remote) return
    api.putProgress(account.token, session.deviceId(), merged)
}
