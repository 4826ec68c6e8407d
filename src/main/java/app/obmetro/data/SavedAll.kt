/*
 * Serializable wrapper for a list of Saved records; absent items decode as empty.
 */
package app.obmetro.data

import kotlinx.serialization.Serializable

@Serializable
data class SavedAll(val items: List<Saved> = emptyList())
