/*
 * Each collect re-collects the download-list source through a DownloadSpeedCollector wrapping the
 * downstream Long collector.
 */
package app.obmetro.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DownloadSpeedFlow(private val source: Flow<List<DlItem>>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        source.collect(DownloadSpeedCollector(collector))
    }
}
