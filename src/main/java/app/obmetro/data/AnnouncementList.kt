/*
 * Holds a serializable list of class announcements.
 */
package app.obmetro.data

import kotlinx.serialization.Serializable

/**
 * A missing announcements field decodes as an empty list.
 */
@Serializable
data class AnnouncementList(val announcements: List<Announcement> = emptyList())
