/*
 * Serializable record pairing a sticker id with its emoji and name.
 */
package app.obmetro.domain

import kotlinx.serialization.Serializable

@Serializable
data class Sticker(val id: String, val emoji: String, val name: String)
