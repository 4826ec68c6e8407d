/*
 * Serializable login reply carrying a token string and an ApiUser, visible only inside this
 * module.
 */
package app.obmetro.data

import kotlinx.serialization.Serializable

@Serializable
internal data class LoginResponse(val token: String, val user: ApiUser)
