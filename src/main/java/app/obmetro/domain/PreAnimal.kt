/*
 * Immutable serializable record pairing an emoji and name with a sound string.
 */
package app.obmetro.domain

import kotlinx.serialization.Serializable

@Serializable
data class PreAnimal(val emoji: String, val name: String, val sound: String)
