/*
 * Declares the app's preferences DataStore, the keys it stores, and a reader that rebuilds an
 * Account from them. The token decides whether an account exists at all. A missing email becomes
 * empty, and premium counts only when it is stored as true.
 */
package app.obmetro.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps a single store for this file name per process, so every caller shares one
 * instance.
 */
val Context.prefs: DataStore<Preferences> by preferencesDataStore("obmetro")

internal val TOKEN = stringPreferencesKey("token")
internal val NAME = stringPreferencesKey("name")
internal val EMAIL = stringPreferencesKey("email")
internal val PREMIUM = booleanPreferencesKey("premium")
internal val ONBOARDED = booleanPreferencesKey("onboarded")
internal val DEVICE = stringPreferencesKey("device")
internal val THEME = stringPreferencesKey("theme")
internal val ROLE = stringPreferencesKey("role")

// True when the signed-in account has the student role.
fun Account?.isStudent(): Boolean = this?.role == "student"

/**
 * Returns null when no token is stored, even if the other fields are present.
 */
internal fun Preferences.account(): Account? =
    get(TOKEN)?.let {
        Account(it, get(NAME), get(EMAIL) ?: "", get(PREMIUM) == true, get(ROLE))
    }
