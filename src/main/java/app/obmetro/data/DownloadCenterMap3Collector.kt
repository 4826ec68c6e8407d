package app.obmetro.data

import kotlinx.coroutines.flow.FlowCollector

class DownloadCenterMap3Collector<T>(private val collector: FlowCollector<Int>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val it = value as List<DlItem>
        // Counts only RUNNING or QUEUED items; identity comparison holds for enum constants.
        return collector.emit(it.count { it.state === DlState.RUNNING || it.state === DlState.QUEUED })
    }
}
