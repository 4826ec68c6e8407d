package app.obmetro

import app.obmetro.data.badges
import app.obmetro.data.bestDayStreak
import app.obmetro.data.dayStreak
import app.obmetro.data.goalMinutes
import app.obmetro.data.lastWeek
import app.obmetro.data.levelFromXp
import app.obmetro.data.setDailyGoal
import app.obmetro.data.setDailyLimit
import app.obmetro.data.timeUp
import app.obmetro.data.xpForLevel
import java.time.LocalDate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules behind the achievements tab and the parent's daily limit and goal. */
class StatsRulesTest {
    private val day = LocalDate.parse("2024-05-05")
    private val p = Json.parseToJsonElement(
        """{"xp":120,"days":{"2024-04-28":50,"2024-05-01":30,"2024-05-02":0,"2024-05-03":600,"2024-05-04":60,"2024-05-05":120},
           "settings":{"dailyLimitMin":10}}""").jsonObject

    /** Week chart: seven days, oldest first; streaks count back from today or yesterday. */
    @Test fun weekAndStreaks() {
        val week = p.lastWeek(day)
        assertEquals(listOf(0L, 0L, 30L, 0L, 600L, 60L, 120L), week.map { it.second })
        assertEquals(LocalDate.parse("2024-04-29") to day, week.first().first to week.last().first)
        assertEquals(listOf(3, 3, 0), listOf(day, day.plusDays(1), day.plusDays(2)).map { p.dayStreak(it) })
        assertEquals(3, p.bestDayStreak())
    }

    /** Badges and levels: earned from XP and day streaks, not before. */
    @Test fun badgesAndLevels() {
        val earned = p.badges().filter { it.earned }.map { it.id }
        assertEquals(listOf("xp100", "day3"), earned)
        assertEquals(listOf(1, 2, 2, 3), listOf(0L, 50L, 199L, 200L).map(::levelFromXp))
        assertEquals(200L, xpForLevel(3))
    }

    /** Daily limit: reached at limit × 60 seconds; the goal takes parent, then class, then 10, capped by the limit, 0 = off. */
    @Test fun dailyLimitAndGoal() {
        assertEquals(listOf(true, false), listOf(day.minusDays(2), day).map { p.timeUp(it) })
        assertEquals(false, p.setDailyLimit(null).timeUp(day.minusDays(2)))
        assertEquals(10, p.goalMinutes(20))
        val free = p.setDailyLimit(null)
        assertEquals(listOf(20, 10, 0, 45), listOf(free.goalMinutes(20), free.goalMinutes(0),
            free.setDailyGoal(0).goalMinutes(20), free.setDailyGoal(45).goalMinutes(20)))
    }
}
