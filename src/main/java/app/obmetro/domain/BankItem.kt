/*
 * Serializable record of two required strings and a string list, plus three optional strings that
 * default to null when absent.
 */
package app.obmetro.domain

import kotlinx.serialization.Serializable

@Serializable
data class BankItem(
    val q: String,
    val a: String,
    val w: List<String>,
    val e: String? = null,
    val show: String? = null,
    val lang: String? = null
)
