package app.obmetro.domain

import kotlinx.serialization.Serializable

/**
 * Translated text of a question: `q` the question, `a` the correct answer,
 * `w` the answer options and `e` an optional explanation.
 */
@Serializable
data class Translated(
    val q: String,
    val a: String,
    val w: List<String>,
    val e: String? = null,
    /** Optional display override for the answer, else null. */
    val show: String? = null,
)
