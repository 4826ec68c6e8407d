/*
 * Serializable assignment record in which fields missing from the input decode to their defaults,
 * such as passPercent 70, status "open" and an empty HwItem list.
 */
package app.obmetro.data

import kotlinx.serialization.Serializable

@Serializable
data class Assignment(
    val id: String,
    val title: String,
    val note: String? = null,
    val dueAt: String,
    val passPercent: Int = 70,
    val className: String = "",
    val status: String = "open",
    val doneCount: Int = 0,
    val items: List<HwItem> = emptyList(),
)
