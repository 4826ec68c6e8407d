package app.obmetro.domain

import kotlinx.serialization.Serializable

/**
 * Fields with null defaults may be omitted from serialized input.
 */
@Serializable
data class Question(
    val q: String,
    val choices: List<String>,
    val answer: String,
    val show: String? = null,
    val explain: String? = null,
    val en: String? = null,
    val unit: String? = null,
    val lang: String? = null,
    /** Konu anlatımındaki çözüm yolu; yanlış yapılan soruya kendi açıklaması yoksa eklenir. */
    val how: String? = null
)
