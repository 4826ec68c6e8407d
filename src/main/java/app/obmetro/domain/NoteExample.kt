package app.obmetro.domain

import kotlinx.serialization.Serializable

/** Anlatımdaki örnek çözüm: soru, adımlar ve cevap. */
@Serializable
data class NoteExample(val q: String, val steps: List<String>, val a: String)
