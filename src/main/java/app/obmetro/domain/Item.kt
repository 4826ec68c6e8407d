package app.obmetro.domain

/**
 * Internal, so the question generators in this module can build an Item.
 */
internal data class Item(val noun: String, val possessive: String)
