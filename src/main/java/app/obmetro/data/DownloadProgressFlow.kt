/*
 * Exposes the item-list flow as a Float flow, turning each upstream list into one progress
 * fraction.
 */
package app.obmetro.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DownloadProgressFlow(
    private val source: Flow<List<DlItem>>,
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        source.collect(DownloadProgressCollector(collector))
    }
}
