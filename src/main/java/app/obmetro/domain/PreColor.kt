/*
 * Serializable color record: id, name, hex string and list of item strings.
 */
package app.obmetro.domain

import kotlinx.serialization.Serializable

@Serializable
data class PreColor(val id: String, val name: String, val hex: String, val items: List<String>)
