package app.obmetro

import app.obmetro.data.DayLog
import app.obmetro.data.QUEST_XP
import app.obmetro.data.QuestId
import app.obmetro.data.StreakInfo
import app.obmetro.data.addTest
import app.obmetro.data.claimQuest
import app.obmetro.data.claimedQuest
import app.obmetro.data.dayLog
import app.obmetro.data.defaultState
import app.obmetro.data.json
import app.obmetro.data.levelFromXp
import app.obmetro.data.logTest
import app.obmetro.data.nextMilestone
import app.obmetro.data.questDone
import app.obmetro.data.questProgress
import app.obmetro.data.questsFor
import app.obmetro.data.reachedMilestone
import app.obmetro.data.streakInfo
import app.obmetro.data.testStreak
import app.obmetro.data.xp
import app.obmetro.ui.PETS
import app.obmetro.data.xpForLevel
import app.obmetro.domain.Rewards
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules home and rewards rest on: streak with its weekly shield, daily quests and their claim, level from XP. */
class StreakRulesTest {
    @Test fun streakCountsPlayedDaysWithOneShieldPerWeek() {
        assertEquals(StreakInfo(3, 3, true), streakInfo(listOf(10, 11, 11, 12), 12))       // a day counts once
        assertEquals(StreakInfo(3, 3, false), streakInfo(listOf(10, 11, 12), 13))         // alive until today ends
        assertEquals(StreakInfo(3, 3, true), streakInfo(listOf(10, 11, 13), 13))          // a missed day is shielded
        assertEquals(StreakInfo(1, 3, true), streakInfo(listOf(10, 11, 13, 15), 15))      // a second miss within the week breaks it
        assertEquals(StreakInfo(9, 9, true), streakInfo(listOf(1, 2, 4, 5, 6, 7, 8, 9, 11), 11)) // shield again a week later
        assertEquals(StreakInfo(2, 2, false), streakInfo(listOf(10, 11), 13))             // yesterday missed, shield still free
        assertEquals(StreakInfo(0, 3, false), streakInfo(listOf(10, 11, 12), 15))         // broken: 0, best kept
        assertEquals(StreakInfo(0, 0, false), streakInfo(listOf(20), 15))                 // future days are ignored
        assertEquals(7, nextMilestone(3)); assertEquals(3, reachedMilestone(3))
        assertNull(reachedMilestone(4)); assertNull(nextMilestone(30))
    }

    @Test fun dailyQuestsProgressAndClaimOnce() {
        val day = LocalDate.of(2025, 3, 10)
        val quests = questsFor(day)
        assertEquals(3, quests.map { it.id }.distinct().size)
        assertEquals(quests, questsFor(day))
        // Over four days each quest is dropped once.
        assertEquals(QuestId.values().toSet(), (0L..3L).map { n -> QuestId.values().first { id -> questsFor(day.plusDays(n)).none { it.id == id } } }.toSet())

        val log = DayLog(0, 0, 0).addTest(7, 9).addTest(0, 0)
        assertEquals(DayLog(1, 7, 77), log)
        quests.forEach { q -> assertEquals(minOf(q.target.toLong(), when (q.id) {
            QuestId.TESTS -> 1L; QuestId.CORRECT -> 7L; QuestId.PCT80 -> 0L; QuestId.PERFECT -> 0L }).toInt(), questProgress(q, log)) }

        var p = defaultState()
        val first = quests.first()
        assertEquals(p, p.claimQuest(first.id, day))                                       // not done: nothing
        repeat(3) { p = p.logTest(25, 25, day) }
        assertTrue(quests.all { questDone(it, p.dayLog(day)) })
        assertEquals(1, p.testStreak(day).count)
        p = p.claimQuest(first.id, day)
        assertEquals(QUEST_XP.toLong(), p.xp)
        assertTrue(p.claimedQuest(day, first.id))
        assertEquals(p, p.claimQuest(first.id, day))                                       // once per day
        val notOffered = QuestId.values().first { id -> quests.none { it.id == id } }
        assertEquals(p, p.claimQuest(notOffered, day))
        assertFalse(p.claimedQuest(day.plusDays(1), first.id))
    }

    /** xpForLevel is the exact inverse of levelFromXp (the rewards bar and "points left" rest on it). */
    @Test fun levelFromXpAndFreshRewards() {
        (2..12).forEach { assertEquals(it, levelFromXp(xpForLevel(it))); assertEquals(it - 1, levelFromXp(xpForLevel(it) - 1)) }
        val r = json.decodeFromString(Rewards.serializer(), File("src/main/assets/rewards.json").readText())
        assertEquals(listOf(4, 5), r.fresh(3, 5).map { it.level })
        assertTrue(r.fresh(null, 5).isEmpty())
        assertEquals(4, r.next(3)?.level)
        assertEquals("🦊", r.avatarFor("🐉", 4))                                            // locked avatar: first base one
        assertEquals("🐉", r.avatarFor("🐉", 5))
        PETS.forEach { assertEquals(it.emoji, r.avatarFor(it.emoji, 1)) }                  // every pet child setup offers
        assertNull(r.frameFor("gunes", 3))
        assertEquals("gunes", r.frameFor("gunes", 4)?.id)
    }
}
