/*
 * Stores the whole saved list as one JSON string under KEY, replacing the old value.
 */
package app.obmetro.data

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.encodeToString

private fun MutablePreferences.saveAll(all: List<Saved>) {
    this[KEY] = json.encodeToString(SavedAll(all))
}
