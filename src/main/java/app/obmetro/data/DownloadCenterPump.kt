/*
 * Waits for the previous job to finish, then runs work for this item.
 */
package app.obmetro.data

import kotlinx.coroutines.Job

private suspend fun DownloadCenter.pump(old: Job?, item: DlItem) {
    old?.join()
    work(item.id)
}
