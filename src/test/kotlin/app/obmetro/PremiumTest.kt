package app.obmetro

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertTrue
import org.junit.Test

class PremiumTest : AppTest() {
    private fun click(text: String) = compose.onAllNodes(hasText(text)).onFirst().run { runCatching { performScrollTo() }; performClick() }
    private fun back() = compose.onNodeWithContentDescription("Geri").performClick()
    private fun none(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()

    /** Home → Matematik's units → its exam, which opens only past the gate. */
    private fun openExam() {
        waitForText("Merhaba, Ada!")
        click("Matematik")
        waitForText("ÜNİTELER")
        click("Deneme Sınavı")
    }

    /** From the exam back home, then into the parent area past the account password. */
    private fun parentAreaFromExam() {
        back(); waitForText("ÜNİTELER"); back()
        waitForText("Merhaba, Ada!")
        click("Profil")
        click("Ebeveyn alanı")
        waitForText("hesap şifreni gir")
        compose.onNode(hasSetTextAction()).performTextInput("sifre1234")
        click("Devam")
        waitForText("PDF Raporu")
    }

    /** Without the server's premium flag: mistakes review, the exam and offline content are locked; the lock offers the plans. */
    @Test fun freeAccountIsLocked() {
        signedIn()
        launch()
        waitForText("Merhaba, Ada!")
        click("Hatalarım")
        waitForText("Bu bölüm Premium ile açılır.")
        click("Planları gör")
        waitForText("99 TL / ay · 799 TL / yıl")
        click("Vazgeç")
        waitFor { none("TL / ay") }
        back()
        openExam()
        waitForText("Tüm ünitelerden 20 soruluk karma sınav")
        parentAreaFromExam()
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Ücretsiz plan"))
        click("Çevrimdışı içerik")
        waitForText("Çevrimdışı içerik Premium ile açılır")
    }

    /** An account the server marks premium (seen on the next account refresh) opens mistakes review and the exam;
     *  the parent area shows the premium's end date. */
    @Test fun serverPremiumAccountIsOpen() {
        val until = java.time.LocalDate.now().plusDays(30)
        server.makePremium(signedIn(), until)
        launch()
        waitFor { app.session.state.value?.account?.premium == true }
        waitForText("Merhaba, Ada!")
        click("Hatalarım")
        waitForText("Tekrar edilecek hatan kalmadı!")
        back()
        openExam()
        waitForText("Deneme Sınavı · Matematik")
        assertTrue(none("Premium ile açılır"))
        parentAreaFromExam()
        waitForText("Premium aktif · ${until.format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy"))} tarihine kadar")
    }
}
