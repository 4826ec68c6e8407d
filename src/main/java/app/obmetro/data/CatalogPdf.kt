package app.obmetro.data

import kotlinx.serialization.Serializable

/** A per-unit PDF entry in the catalog. */
@Serializable
data class CatalogPdf(
    val id: String,
    val grade: String,
    val subject: String,
    val unit: String,
    val title: String,
    val bytes: Long,
    val url: String,
)
