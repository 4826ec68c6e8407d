/*
 * Serializable app release record; a missing available field decodes as true.
 */
package app.obmetro.data

import kotlinx.serialization.Serializable

@Serializable
data class AppVersion(
    val code: Long,
    val version: String,
    val available: Boolean = true,
)
