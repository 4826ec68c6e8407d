/*
 * Immutable snapshot of one download's kind, state, byte progress, speed and error text.
 */
package app.obmetro.data

data class DlItem(
    val id: String,
    val title: String,
    val kind: DlKind,
    val state: DlState,
    val bytesDone: Long,
    val bytesTotal: Long,
    val speedBps: Long,
    val error: String?,
)
