/*
 * Immutable pair of two strings that kotlinx.serialization can encode and decode.
 */
package app.obmetro.domain

import kotlinx.serialization.Serializable

@Serializable
data class AvatarReward(val emoji: String, val name: String)
