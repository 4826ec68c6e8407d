package app.obmetro.ui

/**
 * An earnable pet: an emoji always, plus an optional bundled image resource. The emoji is the fallback
 * when there is no image.
 */
data class Pet(val emoji: String, val image: Int?, val name: String)
