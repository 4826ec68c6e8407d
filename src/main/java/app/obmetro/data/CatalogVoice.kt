package app.obmetro.data

import kotlinx.serialization.Serializable

/** A voice entry in the catalog. */
@Serializable
data class CatalogVoice(
    val id: String,
    val grade: String,
    val title: String,
    val files: Int,
    val bytes: Long,
    val url: String,
)
