/*
 * Serializable deck record of four required strings: id, title, emoji and blurb.
 */
package app.obmetro.domain

import kotlinx.serialization.Serializable

@Serializable
data class Deck(val id: String, val title: String, val emoji: String, val blurb: String)
