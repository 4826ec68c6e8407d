/*
 * Serializable shape record holding an id, a name and a color string.
 */
package app.obmetro.domain

import kotlinx.serialization.Serializable

@Serializable
data class PreShape(val id: String, val name: String, val color: String)
