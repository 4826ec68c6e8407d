@file:JvmName("SyncWorkerKt")

package app.obmetro.data

import app.obmetro.ObmetroApp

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
