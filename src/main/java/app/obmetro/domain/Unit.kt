/*
 * A serializable tree: each Unit nests child Units in topics, alongside its bank items, an
 * optional note and an optional summary.
 */
package app.obmetro.domain

import kotlinx.serialization.Serializable

@Serializable
data class Unit(
    val id: String,
    val title: String,
    val generated: Boolean = false,
    val bank: List<BankItem> = emptyList(),
    val topics: List<Unit> = emptyList(),
    val note: TopicNote? = null,
    val summary: UnitSummary? = null,
    val count: Int = 0,
)
