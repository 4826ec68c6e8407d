package app.obmetro.domain

/**
 * Private to this file, so code in other files cannot use it.
 */
private data class DataSet(val title: String, val rows: List<Pair<String, String>>)
