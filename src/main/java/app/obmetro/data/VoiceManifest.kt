package app.obmetro.data

import kotlinx.serialization.Serializable

/** Voice-pack index: the file list plus the location the files share. */
@Serializable
internal data class VoiceManifest(
    /** Base location shared by the files. */
    val base: String,
    val files: List<VoiceFile>,
)
