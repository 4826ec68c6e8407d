/*
 * Serializable value type pairing a label string with a next string.
 */
package app.obmetro.domain

import kotlinx.serialization.Serializable

@Serializable
data class StoryChoice(
    val label: String,
    val next: String,
)
