package app.obmetro.data

import kotlinx.serialization.Serializable

/** Response body carrying the currently signed-in user. */
@Serializable
internal data class MeResponse(
    val user: ApiUser,
)
