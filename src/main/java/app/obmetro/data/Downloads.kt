/*
 * Shared download settings and pure helpers: a preference key, parallel and retry limits, speed
 * smoothing, filename sanitizing and restored-state mapping.
 */
package app.obmetro.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey

internal val KEY: Preferences.Key<String> = stringPreferencesKey("downloads")

internal const val MAX_PARALLEL = 2
internal const val MAX_RETRY = 3

/** EMA tabanlı hız yumuşatma. Anlık okuma zıplamasını önler. */
fun emaSpeed(prev: Long, sample: Long, alpha: Double = 0.3): Long =
    if (prev <= 0L) sample else (prev + (sample - prev) * alpha).toLong()

/**
 * Replace runs before trim, so "..my file?.txt" gives "my_file_.txt"; "..." trims to empty and
 * becomes "dosya".
 */
fun safeName(s: String): String = s.replace(Regex("[^A-Za-z0-9._-]"), "_").trim('.').take(120).ifEmpty { "dosya" }

/**
 * Drops the query, then keeps text after the last slash: "/a/b.pdf?v=1" gives "b.pdf"; a trailing
 * slash leaves nothing, so safeName's fallback applies.
 */
fun urlFileName(url: String): String = safeName(url.substringBefore('?').substringAfterLast('/'))

/** Geri yüklenen indirmelerde KUYRUKTA/ÇALIŞIYOR kalanlar PAUSED'a döner. */
fun restoredState(s: DlState): DlState = if (s == DlState.QUEUED || s == DlState.RUNNING) DlState.PAUSED else s
