package app.obmetro.data

/** Streak as computed locally by [streakInfo]: current run, longest run, and test taken today. */
data class StreakInfo(val count: Int, val best: Int, val playedToday: Boolean)
