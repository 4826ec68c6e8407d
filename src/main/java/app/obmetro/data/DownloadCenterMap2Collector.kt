package app.obmetro.data

import kotlinx.coroutines.flow.FlowCollector

class DownloadCenterMap2Collector<T>(private val collector: FlowCollector<Long>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Unchecked cast: the source must emit List<DlItem>, or this throws ClassCastException.
        val it = value as List<DlItem>
        // An empty list emits 0.
        return collector.emit(it.sumOf {  it.speedBps })
    }
}
