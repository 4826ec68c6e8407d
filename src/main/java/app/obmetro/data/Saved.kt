/*
 * Serializable record of one saved item and its state.
 */
package app.obmetro.data

import kotlinx.serialization.Serializable

@Serializable
data class Saved(
    val id: String,
    val title: String,
    val kind: String,
    val urls: List<String>,
    val sizes: List<Long>,
    val dest: String,
    val state: String,
    val error: String? = null
)
