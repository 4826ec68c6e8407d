package app.obmetro.data

import kotlin.Pair

/** A download request: the destination name and the url parts to fetch. */
data class DlSpec(
    val id: String,
    val title: String,
    val kind: DlKind,
    val urls: List<Pair<String, Long>>,
    val destName: String,
)
