/*
 * Serializable record holding a subject's identifier, title, emoji and list of units.
 */
package app.obmetro.domain

import kotlinx.serialization.Serializable

@Serializable
data class Subject(
    val id: String,
    val title: String,
    val emoji: String,
    val units: List<Unit>
)
