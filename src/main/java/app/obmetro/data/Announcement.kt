package app.obmetro.data

import kotlinx.serialization.Serializable

/** One class announcement. */
@Serializable
data class Announcement(
    val id: String,
    val classId: String = "",
    val className: String = "",
    val title: String,
    val body: String = "",
    val pinned: Boolean = false,
    val createdAt: String = "",
    val author: String = ""
)
