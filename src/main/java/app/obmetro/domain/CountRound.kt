/*
 * Immutable value grouping a count, the name of the thing counted and an item list.
 */
package app.obmetro.domain

data class CountRound(val count: Int, val thing: String, val items: List<String>)
