package app.obmetro.domain

/**
 * Private to this file, so only code here can build an Item.
 */
private data class Item(val n: String, val poss: String)
