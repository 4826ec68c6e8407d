/*
 * Declares a frame reward record of four strings that kotlinx.serialization can encode and decode.
 */
package app.obmetro.domain

import kotlinx.serialization.Serializable

/**
 * No field has a default or is nullable, so decoding needs all four keys.
 */
@Serializable
data class FrameReward(
    val id: String,
    val name: String,
    val from: String,
    val to: String,
)
