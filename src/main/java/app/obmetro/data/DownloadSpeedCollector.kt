package app.obmetro.data

import kotlinx.coroutines.flow.FlowCollector

class DownloadSpeedCollector(private val collector: FlowCollector<Long>) : FlowCollector<List<DlItem>> {
    override suspend fun emit(value: List<DlItem>) {
        // An empty list emits 0.
        return collector.emit(value.sumOf {  it.speedBps })
    }
}
