package app.obmetro

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import app.obmetro.data.LESSONS
import app.obmetro.data.exams
import app.obmetro.data.mistakes
import app.obmetro.data.placement
import app.obmetro.data.setModuleEnabled
import app.obmetro.data.obj
import app.obmetro.data.xp
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.time.Duration
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** The "Okulumuz" bank of grade 1 (assets/catalog/1.json): question → (right answer, first wrong choice). */
internal fun AppTest.okulBank(): Map<String, Pair<String, String>> {
    val bank = JSONObject(app.assets.open("catalog/1.json").bufferedReader().readText()).getJSONArray("hayat/okul")
    return (0 until bank.length()).map { bank.getJSONObject(it) }
        .associate { it.getString("q") to (it.getString("a") to it.getJSONArray("w").getString(0)) }
}

/** Clicks the first node with [text], scrolling a lazy list to it when it is not composed yet. */
internal fun AppTest.click(text: String) {
    if (compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty())
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))
    val node = compose.onAllNodes(hasText(text)).onFirst()
    runCatching { node.performScrollTo() } // not every screen scrolls
    node.performClick()
}

/** Picks [choice]; a right one moves on after 1.3 s of the main looper's clock. */
internal fun AppTest.answer(choice: String) {
    click(choice)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400))
}

/** The bank question on screen. */
internal fun AppTest.shownQuestion(bank: Map<String, Pair<String, String>>): String =
    bank.keys.first { compose.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() }

/** From home: Hayat Bilgisi → Okulumuz (one topic, so straight to its tests) → Test 1. */
internal fun AppTest.openOkulTest() {
    waitForText("Hayat Bilgisi")
    click("Hayat Bilgisi")
    waitForText("ÜNİTELER")
    click("Okulumuz")
    waitForText("Dinleyerek çöz")
    click("Test 1")
}

class LessonsTest : AppTest() {
    /** Units → tests → quiz of a bank unit: right answers move on by themselves, a wrong one shows the answer;
     *  the result, XP, best score, session and mistake are recorded. */
    @Test fun quizFromUnitsRecordsResult() {
        signedIn()
        launch()
        openOkulTest()
        val bank = okulBank()
        for (i in 1..10) {
            waitForText("$i/10")
            val (right, wrong) = bank.getValue(shownQuestion(bank))
            if (i == 1) {
                click(wrong)
                waitForText("Doğru cevap: $right")
                click("Devam")
            } else answer(right)
        }
        waitForText("10 sorudan 9 doğru · +45 puan")
        waitForText("Harika iş çıkardın!")
        waitFor { app.progress.state.value.obj("lessons").obj("tests").containsKey("1/hayat/okul#0") }
        val p = app.progress.state.value
        assertEquals("9", p.obj("lessons").obj("tests")["1/hayat/okul#0"].toString())
        assertEquals(45L, p.xp)
        assertEquals(1, p.mistakes.size)
        assertEquals("1", p.obj("modules").obj("lessons")["plays"].toString())
        click("Testlere dön")
        waitForText("En iyi: 9/10")
    }

    /** Placement from the units screen: the result names the start unit, which is recorded and then marked on
     *  the units; when a parent turns lessons off, the open lesson screen turns into the closed-module screen. */
    @Test fun placementThenClosedModule() {
        signedIn()
        launch()
        waitForText("Hayat Bilgisi")
        click("Hayat Bilgisi")
        waitForText("ÜNİTELER")
        click("Seviye testi")
        val bank = okulBank()
        for (i in 1..2) {
            waitForText("$i/2")
            answer(bank.getValue(shownQuestion(bank)).first)
        }
        waitForText("Başlangıç üniten hazır")
        waitForText("Okulumuz")
        waitFor { app.progress.state.value.placement("1/hayat") == "okul" }
        click("Ünitelere dön")
        waitForText("Önerilen")
        updateProgress { it.setModuleEnabled(LESSONS, false) }
        waitForText("Bu bölüm kapalı")
    }

    /** With Premium, the exam scores every unit and is logged; its wrong answer waits in the mistakes review,
     *  and answering it right there clears it. */
    @Test fun examThenMistakesReview() {
        val email = signedIn()
        server.makePremium(email)
        launch()
        waitForText("Hayat Bilgisi")
        waitFor { app.session.state.value?.account?.premium == true }
        click("Hayat Bilgisi")
        waitForText("ÜNİTELER")
        click("Deneme Sınavı")
        val bank = okulBank()
        var missed = ""
        for (i in 1..10) {
            waitForText("$i/10")
            val q = shownQuestion(bank)
            val (right, wrong) = bank.getValue(q)
            if (i == 1) { missed = q; click(wrong); click("Devam") } else answer(right)
        }
        waitForText("%90 başarı")
        waitForText("Tüm ünitelerde iyisin!")
        waitForText("9/10")
        waitFor { app.progress.state.value.exams.size == 1 }
        assertEquals(listOf(missed), app.progress.state.value.mistakes.map { it.q })
        click("Geri dön")
        waitForText("ÜNİTELER")
        compose.onAllNodes(hasContentDescription("Geri")).onFirst().performClick()
        waitForText("1 soru tekrar bekliyor")
        click("Hatalarım")
        waitForText("1/1")
        answer(bank.getValue(missed).first)
        waitForText("Hepsini düzelttin!")
        waitFor { app.progress.state.value.mistakes.isEmpty() }
    }

    /** Sayılar (two topics) → topics → Sayma → tests → its note, read aloud. */
    @Test fun topicNoteReadAloud() {
        signedIn()
        launch()
        waitForText("Matematik")
        click("Matematik")
        waitForText("ÜNİTELER")
        click("Sayılar")
        waitForText("KONULAR")
        click("Sayma")
        waitForText("Konu anlatımı")
        click("Konu anlatımı")
        waitForText("Çözümlü örnek")
        // Offline under Robolectric, the note is read by the device voice, title first.
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("tr-TR"))
        app.speaker
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        click("Konuyu dinle")
        waitFor { tts.lastSpokenText == "Sayma" }
    }
}
