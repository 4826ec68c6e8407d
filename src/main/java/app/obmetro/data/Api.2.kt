package app.obmetro.data

import okhttp3.MediaType.Companion.toMediaType

internal const val SITE = "https://learning-site.example"

/** The user's class with the biggest positive `goalMin`, or null if no class has a goal. */
internal val ApiUser?.classGoal: ClassRef?
    get() = this?.classes?.filter { (it.goalMin ?: 0) > 0 }?.maxByOrNull { it.goalMin ?: 0 }

/**
 * Parsed once, so every JSON request body reuses this OkHttp media type.
 */
internal val JSON_TYPE = "application/json".toMediaType()
