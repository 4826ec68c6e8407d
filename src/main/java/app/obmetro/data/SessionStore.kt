/*
 * Keeps the app session in preferences storage and exposes it as an observable state. A coroutine
 * started in the constructor collects every stored snapshot and rebuilds a Session from it, so the
 * suspend writers below only edit storage and never set the state directly. Readers see null until
 * the first snapshot arrives.
 */
package app.obmetro.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class SessionStore(private val context: Context, scope: CoroutineScope) {

    private val _state = MutableStateFlow<Session?>(null)
    val state: StateFlow<Session?> = _state

    init {
        // Обновляем состояние сессии при изменении DataStore.
        scope.launch {
            // Missing onboarding and theme keys fall back to false and "system", so a fresh
            // install still yields a Session with defaults.
            context.prefs.data.collect { p ->
                _state.value = Session(
                    onboarded = p[ONBOARDED] ?: false,
                    account = p.account(),
                    theme = p[THEME] ?: "system",
                )
            }
        }
    }

    // Сохраняет выбранную тему приложения.
    suspend fun setTheme(mode: String) { context.prefs.edit { it[THEME] = mode } }

    // Помечает первый запуск завершённым.
    suspend fun finishOnboarding() { context.prefs.edit { it[ONBOARDED] = true } }

    // Сохраняет аккаунт.
    suspend fun signIn(account: Account) {
        context.prefs.edit {
            it[TOKEN] = account.token
            it[EMAIL] = account.email
            it[PREMIUM] = account.premium
            // A null role or name deletes the stored key. In refresh, a null leaves the old value
            // in place.
            if (account.role != null) it[ROLE] = account.role else it.remove(ROLE)
            if (account.name != null) it[NAME] = account.name else it.remove(NAME)
        }
    }

    // Обновляет локальные поля аккаунта.
    suspend fun refresh(name: String?, premium: Boolean, role: String? = null) {
        context.prefs.edit {
            it[PREMIUM] = premium
            if (role != null) it[ROLE] = role
            if (name != null) it[NAME] = name
        }
    }

    // Удаляет токен текущей сессии.
    suspend fun signOut() {
        context.prefs.edit {
            // Email, the onboarding flag, the theme and the device id are kept after sign-out.
            it.remove(TOKEN); it.remove(NAME); it.remove(PREMIUM); it.remove(ROLE)
        }
    }

    // Возвращает постоянный идентификатор устройства.
    suspend fun deviceId(): String {
        // The id is created on the first call and read back from storage on later calls.
        val existing = context.prefs.data.first()[DEVICE]
        if (existing != null) return existing
        val fresh = UUID.randomUUID().toString()
        context.prefs.edit { it[DEVICE] = fresh }
        return fresh
    }
}
