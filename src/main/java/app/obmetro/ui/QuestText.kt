/*
 * Supplies fixed English or Turkish text for the streak and daily quest card, with the language
 * picked once by the constructor flag. The properties are computed at construction, and the
 * functions format counts into the chosen language.
 */
package app.obmetro.ui

import app.obmetro.data.Quest
import app.obmetro.data.QuestId

/**
 * Bilingual strings for the streak and daily quests. Everything is chosen
 * from an explicit boolean rather than from the locale.
 */
internal class QuestText(private val en: Boolean) {
    val title = if (en) "Streak and daily quests" else "Seri ve günlük görevler"
    val none = if (en) "Finish a test today to start a streak!" else "Bugün bir test bitir, seri başlasın!"
    val keep = if (en) "Finish a test today to keep your streak going." else "Bugün bir test bitirirsen serin devam eder."
    val today = if (en) "Your streak is going strong today!" else "Bugün serin devam ediyor!"
    val shield = if (en) "Shield: one missed day a week will not break your streak."
    else "Kalkan: haftada bir boşluk günü serini korur."
    val claim = if (en) "Claim reward +10 XP" else "Ödülü al +10 XP"
    val claimed = if (en) "Claimed" else "Alındı"

    fun streak(n: Int) = if (en) "$n-day streak" else "$n gün seri"
    fun milestone(m: Int) = if (en) "$m-day streak! Amazing!" else "$m gün seri! Harikasın!"
    /**
     * English adds a plural s unless left is 1, so next(30, 1) gives "1 more day to 30" and
     * next(30, 3) gives "3 more days to 30"; the Turkish form needs no plural.
     */
    fun next(m: Int, left: Int): String = if (en) {
        "$left more day${if (left == 1) "" else "s"} to $m"
    } else {
        "$m. güne $left gün kaldı"
    }

    /**
     * The when has no else branch, so each QuestId value needs a case here; PCT80 and PERFECT
     * ignore q.target.
     */
    fun label(q: Quest) = when (q.id) {
        QuestId.TESTS -> if (en) "Finish ${q.target} tests" else "${q.target} test tamamla"
        QuestId.CORRECT -> if (en) "Get ${q.target} answers right" else "${q.target} doğru cevap ver"
        QuestId.PCT80 -> if (en) "Score 80% or more on a test" else "Bir testte %80 ve üstü yap"
        QuestId.PERFECT -> if (en) "Finish a test with no mistakes" else "Bir testi hatasız bitir"
    }
}
