package app.obmetro.domain

import kotlinx.serialization.Serializable

/** Typed access to the avatar/frame/title reward map. */
@Serializable
data class Rewards(
    val maxLevel: Int,
    /** Base emoji avatars, always available. */
    val baseAvatars: List<String>,
    val rewards: List<Reward>,
) {
    fun unlockedUpTo(level: Int): List<Reward> = rewards.filter { it.level <= level }
    /**
     * First reward in list order whose level exceeds the given one; null when none does.
     */
    fun next(level: Int): Reward? = rewards.firstOrNull { it.level > level }
    /**
     * Returns rewards with level in (seen, level]; e.g. seen 3, level 5 yields levels 4 and 5. A
     * null seen yields none.
     */
    fun fresh(seen: Int?, level: Int): List<Reward> =
        if (seen == null) emptyList() else rewards.filter { it.level > seen && it.level <= level }

    fun unlockedAvatars(level: Int): List<String> =
        baseAvatars + unlockedUpTo(level).mapNotNull { it.avatar?.emoji }

    /** The stored avatar if unlocked at this level, else the first base avatar. */
    fun avatarFor(avatar: String?, level: Int): String =
        avatar?.takeIf { it in unlockedAvatars(level) } ?: baseAvatars.first()

    fun frameFor(id: String?, level: Int): FrameReward? =
        unlockedUpTo(level).mapNotNull { it.frame }.firstOrNull { it.id == id }

    fun titleFor(id: String?, level: Int): TitleReward? =
        unlockedUpTo(level).mapNotNull { it.title }.firstOrNull { it.id == id }
}
