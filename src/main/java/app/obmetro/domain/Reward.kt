/*
 * Serializable record pairing a level with a required sticker and optional avatar, title and frame
 * rewards.
 */
package app.obmetro.domain

import kotlinx.serialization.Serializable

@Serializable
data class Reward(
    val level: Int,
    val sticker: Sticker,
    val avatar: AvatarReward? = null,
    val title: TitleReward? = null,
    val frame: FrameReward? = null
)
