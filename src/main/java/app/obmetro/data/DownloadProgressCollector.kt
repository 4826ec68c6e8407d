/*
 * Turns each list of download items into one overall progress fraction and forwards it downstream.
 */
package app.obmetro.data

import kotlinx.coroutines.flow.FlowCollector

internal class DownloadProgressCollector(
    private val downstream: FlowCollector<Float>,
) : FlowCollector<List<DlItem>> {
    override suspend fun emit(value: List<DlItem>) {
        val total = value.sumOf { it.bytesTotal }
        // When every item is DONE the result is 1, even if totals are unknown; otherwise 300 of
        // 600 bytes gives 0.5, clamped to 0..1.
        val result = when {
            value.isEmpty() -> 0f
            value.all { it.state == DlState.DONE } -> 1f
            total <= 0 -> 0f
            else -> (value.sumOf { it.bytesDone }.toFloat() / total).coerceIn(0f, 1f)
        }
        downstream.emit(result)
    }
}
