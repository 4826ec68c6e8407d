/*
 * Serializable value type pairing a value string with a talk string.
 */
package app.obmetro.domain

import kotlinx.serialization.Serializable

@Serializable
data class StoryEnd(
    val value: String,
    val talk: String,
)
