/*
 * Serializable catalog of PDF and voice-pack entries, where each list defaults to empty when its
 * field is missing.
 */
package app.obmetro.data

import kotlinx.serialization.Serializable

@Serializable
data class DlCatalog(
    val pdfs: List<CatalogPdf> = emptyList(),
    val voicePacks: List<CatalogVoice> = emptyList(),
)
