package app.obmetro

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.obmetro.data.grade
import app.obmetro.data.lang
import app.obmetro.data.logTest
import app.obmetro.data.xp
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class HomeTest : AppTest() {
    private fun click(text: String) = compose.onAllNodes(hasText(text)).onFirst().run { runCatching { performScrollTo() }; performClick() }
    private fun back() = compose.onNodeWithContentDescription("Geri").performClick()
    private fun count(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().size
    private fun gone(text: String) = waitFor { count(text) == 0 }

    /** Home: greeting with level, daily goal (of two classes, the biggest), streak card, the grade's subjects; a grade chip switches the
     *  grade; every module row opens its screen and comes back. */
    @Test fun homeShowsGradeGoalStreakAndOpensEveryModule() {
        signedIn()
        server.createClass("Satranç", "SAT25", goalMin = 25)
        server.createClass("3-A", "ABC123", goalMin = 40)
        waitFor { app.session.state.value?.account != null }
        val token = app.session.state.value!!.account!!.token
        offMain { listOf("SAT25", "ABC123").forEach { app.api.post("/api/classes/join", mapOf("code" to it), token) } }
        launch()
        waitForText("Merhaba, Ada!")
        waitForText("Seviye 1 · 0 puan")
        waitForText("0/40 dk · 40 dk kaldı") // the biggest class goal, as in the parent area
        waitForText("0 gün seri")
        waitForText("Hayat Bilgisi")
        compose.onAllNodes(hasText("Hayat Bilgisi")).onFirst().performScrollTo() // brings the grade chips on screen
        click("A")
        waitForText("Dünyam")
        waitFor { app.progress.state.value.grade == "ana" }
        listOf("Sesli Hikayeler", "Kelime & Bilgi Kartları", "Matematik Düellosu", "Okul Öncesi Bulmacalar", "Ödevlerim").forEach {
            click(it)
            waitForText(it)
            gone("Merhaba, Ada!")
            back()
            waitForText("Merhaba, Ada!")
        }
        click("Dünyam")
        waitForText("ÜNİTELER")
    }

    /** A started unit is offered to continue; today's finished quests are claimed once for +10 XP each,
     *  and a test today makes a 1-day streak. */
    @Test fun continueWhereLeftAndClaimQuest() {
        signedIn()
        launch()
        waitForText("Merhaba, Ada!")
        updateProgress { p ->
            val lessons = JsonObject(mapOf("grade" to JsonPrimitive("1"),
                "tests" to JsonObject(mapOf("1/matematik/sayilar/sayma#0" to JsonPrimitive(6)))))
            JsonObject(p + ("lessons" to lessons)).logTest(10, 10).logTest(10, 10).logTest(10, 10)
        }
        waitForText("1 gün seri")
        waitForText("Bugün serin devam ediyor!")
        waitForText("Kaldığın yerden devam et")
        waitForText("Matematik · Sayılar")
        assertEquals(3, count("Ödülü al +10 XP"))
        click("Ödülü al +10 XP")
        waitForText("Alındı")
        waitFor { app.progress.state.value.xp == 10L }
        assertEquals(2, count("Ödülü al +10 XP"))
        click("Kaldığın yerden devam et")
        waitForText("KONULAR")
        waitForText("Sayma")
    }

    /** The profile tab shows the installed version; its language picker switches home to the English catalog and texts. */
    @Test fun englishShowsEnglishCatalog() {
        signedIn()
        launch()
        waitForText("Merhaba, Ada!")
        click("Profil")
        waitForText("ObmeTro 1.0")
        waitForText("Ders dili")
        compose.onNodeWithContentDescription("English").performScrollTo().performClick()
        waitFor { app.progress.state.value.lang == "en" }
        click("Ana sayfa")
        waitForText("Life Studies")
        waitForText("Streak and daily quests")
    }

    /** A newer version on the server opens the update dialog after start; "Sonra" closes it. A version
     *  that is not newer than the installed one publishes nothing. */
    @Test fun updateDialogForNewerVersion() {
        server.publishVersion(1, "1.0")
        runBlocking { app.checkUpdate() }
        assertNull(app.update.value)
        server.publishVersion(1_000, "9.9")
        signedIn()
        launch()
        waitForText("Yeni sürüm var!")
        waitForText("ObmeTro 9.9 hazır")
        click("Sonra")
        gone("Yeni sürüm var!")
        assertNull(app.update.value)
    }
}
