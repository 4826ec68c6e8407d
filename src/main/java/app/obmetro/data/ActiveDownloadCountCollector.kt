package app.obmetro.data

import kotlinx.coroutines.flow.FlowCollector

class ActiveDownloadCountCollector(private val collector: FlowCollector<Int>) : FlowCollector<List<DlItem>> {
    override suspend fun emit(value: List<DlItem>) {
        // Counts only RUNNING or QUEUED items; identity comparison holds for enum constants.
        return collector.emit(value.count { it.state === DlState.RUNNING || it.state === DlState.QUEUED })
    }
}
