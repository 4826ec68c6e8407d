package app.obmetro.data

/** One quest entry. */
data class Quest(val id: QuestId, val target: Int)
