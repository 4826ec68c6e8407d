/*
 * Each collect re-collects the download-list source through an ActiveDownloadCountCollector
 * wrapping the downstream Int collector.
 */
package app.obmetro.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ActiveDownloadCountFlow(private val source: Flow<List<DlItem>>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(ActiveDownloadCountCollector(collector))
    }
}
