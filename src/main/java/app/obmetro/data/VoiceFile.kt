package app.obmetro.data

import kotlinx.serialization.Serializable

/** One audio file: its id and size in bytes. */
@Serializable
internal data class VoiceFile(val id: String, val bytes: Long)
