package app.obmetro.data

import kotlinx.serialization.Serializable

/** Response body carrying the currently signed-in user. */
@Serializable
private data class MeResponse(
    val user: ApiUser,
)
