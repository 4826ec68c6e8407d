/*
 * Serializable record pairing a title reward's identifier with its name.
 */
package app.obmetro.domain

import kotlinx.serialization.Serializable

@Serializable
data class TitleReward(
    val id: String,
    val name: String
)
