package app.obmetro.domain

/**
 * Internal, so the question generators in this module can use it.
 */
internal data class DataSet(val title: String, val rows: List<Pair<String, String>>)
