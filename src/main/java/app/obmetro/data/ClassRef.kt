/*
 * Serializable class reference by id and name, where goalMin stays null when the field is absent.
 */
package app.obmetro.data

import kotlinx.serialization.Serializable

@Serializable
data class ClassRef(
    val id: String,
    val name: String,
    val goalMin: Int? = null,
)
