/*
 * Models a user record decoded through kotlinx.serialization.
 */
package app.obmetro.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode as null, false or an empty list.
 */
@Serializable
data class ApiUser(
    val name: String? = null,
    val email: String? = null,
    val username: String? = null,
    val premium: Boolean = false,
    val id: String? = null,
    val role: String? = null,
    val premiumUntil: String? = null,
    val classes: List<ClassRef> = emptyList(),
    val schoolGrade: String? = null,
)
