/*
 * Serializable grade record holding its id, titles and subject list.
 */
package app.obmetro.domain

import kotlinx.serialization.Serializable

@Serializable data class Grade(
    val id: String,
    val title: String,
    val short: String,
    val subjects: List<Subject>,
)
