package app.obmetro

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import app.obmetro.data.MATH_DUEL
import app.obmetro.data.addXp
import app.obmetro.data.child
import app.obmetro.data.dailyGoal
import app.obmetro.data.dailyLimit
import app.obmetro.data.disabled
import app.obmetro.data.hashPin
import app.obmetro.data.logTest
import app.obmetro.data.pinHash
import app.obmetro.data.weeklyEmail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ParentTest : AppTest() {
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun tab(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    private fun type(text: String, label: String? = null) =
        compose.onNode(if (label == null) hasSetTextAction() else hasSetTextAction() and hasText(label, substring = true))
            .run { performTextClearance(); performTextInput(text) }

    private fun scrollTo(text: String) =
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = true))

    /** The settings card's switches, in order: the five modules, read-aloud, weekly e-mail. */
    private fun switch(i: Int) = compose.onAllNodes(isToggleable())[i].performScrollTo().performClick()

    private fun scrollClick(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** From home: the profile tab, the parent area, the account password through /api/parent-verify. */
    private fun openParent(password: String? = "sifre1234") {
        waitForText("Profil")
        tab("Profil")
        waitForText("Ebeveyn alanı")
        compose.onNodeWithText("Ebeveyn alanı").performScrollTo().performClick()
        if (password == null) return
        waitForText("hesap şifreni gir")
        type(password); click("Devam")
        waitForText("PDF Raporu")
    }

    /** Theme on the profile tab; the check (wrong, then right password); settings kept in progress; a PIN that then guards the area; achievements; reset. */
    @Test fun gateSettingsPinAchievementsAndReset() {
        signedIn()
        launch()
        waitForText("Profil"); tab("Profil")
        compose.onNodeWithText("Koyu").performScrollTo().performClick()
        waitFor { app.session.state.value?.theme == "dark" }
        openParent(null)
        waitForText("hesap şifreni gir")
        type("yanlis1234"); click("Devam")
        waitForText("Şifre hatalı.")
        type("sifre1234"); click("Devam")
        waitForText("PDF Raporu")
        // Not a teacher account: no way into the teacher panel (job 16).
        scrollTo("Çevrimdışı içerik")
        compose.onNodeWithText("Öğretmen paneli").assertDoesNotExist()
        scrollTo("Günlük süre sınırı"); scrollClick("90 dk"); scrollClick("Kapalı")
        waitForText("Günlük hedef · bugün 0 dk")
        scrollTo("Haftalık özet e-postası"); switch(2); switch(6)
        scrollTo("Yeni PIN"); type("4321", "Yeni PIN"); click("Kaydet")
        waitForText("PIN kaydedildi.")
        val p = app.progress.state.value
        check(p.dailyLimit == 90 && p.dailyGoal == 0 && p.disabled == setOf(MATH_DUEL) && p.weeklyEmail && p.pinHash == hashPin("4321")) { p.toString() }
        // Out and back in: now the PIN is asked.
        compose.onNodeWithContentDescription("Geri").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Ebeveyn alanı")).fetchSemanticsNodes().size == 1 }
        compose.onNodeWithText("Ebeveyn alanı").performScrollTo().performClick()
        waitForText("ebeveyn PIN'ini gir")
        type("1111"); click("Devam")
        waitForText("PIN yanlış.")
        type("4321"); click("Devam")
        waitForText("PDF Raporu")
        // Achievements: level, points and badges from the progress.
        updateProgress { it.addXp(120) }
        compose.onNodeWithText("Başarılar").performClick()
        waitForText("Rozetler · 1/31")
        waitForText("120 puan · sonraki seviye 200")
        click("Panel")
        scrollTo("İlerlemeyi sıfırla"); click("İlerlemeyi sıfırla")
        click("Sıfırla")
        waitForText("Çocuğunuzun adı")
        assertEquals(null, app.progress.state.value.child)
    }

    /** The PDF of the next started [action] (a VIEW, or a chooser sharing a stream), read back through its Uri. */
    private fun startedPdf(action: String): String {
        var started: Intent? = null
        waitFor { shadowOf(app).nextStartedActivity?.also { started = it } != null }
        val i = started!!
        assertEquals(action, i.action)
        val uri = if (action == Intent.ACTION_CHOOSER) i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java) else i.data
        return app.contentResolver.openInputStream(uri!!)!!.use { String(it.readBytes(), Charsets.ISO_8859_1) }
    }

    /** PDF report sheet: the preview for the chosen range; the server's PDF saved (then opened) and shared; offline, the app's own PDF saved. */
    @Test fun reportPreview() {
        signedIn()
        launch()
        openParent()
        click("PDF Raporu hazırla")
        waitForText("Bu aralıkta çözülen test yok")
        // A day's tests give a correct count with no asked total: "8", not "8/0".
        updateProgress { it.logTest(8, 10) }
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("8")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("/0", substring = true)).assertDoesNotExist()
        // The chip's own click action: a touch on the sheet's window was sometimes lost.
        compose.onNodeWithText("Son 30 gün").performSemanticsAction(SemanticsActions.OnClick)
        waitForText(java.time.LocalDate.now().minusDays(29).format(java.time.format.DateTimeFormatter.ofPattern("d MMM yyyy", java.util.Locale.forLanguageTag("tr-TR"))) + " –")
        compose.onNodeWithText("PDF'i kaydet").performSemanticsAction(SemanticsActions.OnClick)
        waitForText("Rapor İndirilenler'e kaydedildi")
        compose.onNodeWithText("Aç").performSemanticsAction(SemanticsActions.OnClick)
        check(startedPdf(Intent.ACTION_VIEW).let { it.startsWith("%PDF") && "(ObmeTro Gelisim Raporu) Tj" in it })
        compose.onNodeWithText("Paylaş").performSemanticsAction(SemanticsActions.OnClick)
        check(startedPdf(Intent.ACTION_CHOOSER).let { it.startsWith("%PDF") && "(ObmeTro Gelisim Raporu) Tj" in it })
        server.offline = true
        compose.onNodeWithText("PDF'i kaydet").performSemanticsAction(SemanticsActions.OnClick)
        waitForText("İnternet olmadığı için sade rapor kaydedildi")
        compose.onNodeWithText("Aç").performSemanticsAction(SemanticsActions.OnClick)
        // The app's own drawing: the PDF renderer's page images, not the server's text.
        check(startedPdf(Intent.ACTION_VIEW).let { it.startsWith("%PDF") && "/Subtype /Image" in it })
    }

    /** Class join (unknown code, then a real one with its daily goal and announcements) and leave; then sign out to the sign-in screen. */
    @Test fun classJoinLeaveAndSignOut() {
        val id = server.createClass("3-A", "ABC123", goalMin = 20)
        server.addAnnouncement(id, "Veli toplantısı", "Cuma 15.00'te.", author = "Ayşe Öğretmen")
        server.addAnnouncement(id, "Müze gezisi", pinned = true)
        signedIn()
        launch()
        openParent()
        scrollTo("Sınıf kodu")
        type("YOK999", "Sınıf kodu"); scrollClick("Sınıfa katıl")
        waitForText("Bu kodla bir sınıf yok.")
        type("abc123", "Sınıf kodu"); scrollClick("Sınıfa katıl")
        waitForText("Sınıfa katıldın.")
        waitForText("Sınıf hedefi: günde 20 dk")
        waitForText("Cuma 15.00'te."); waitForText("Ayşe Öğretmen")
        val top = { t: String -> compose.onNodeWithText(t, substring = true).fetchSemanticsNode().boundsInRoot.top }
        check(top("Müze gezisi") < top("Veli toplantısı")) // pinned first
        scrollTo("Günlük hedef"); waitForText("Günlük hedef · bugün 20 dk")
        scrollTo("Ayrıl"); click("Ayrıl")
        waitForText("3-A sınıfından ayrıldın.")
        waitForText("Henüz bir sınıfa katılmadın.")
        scrollTo("Çıkış yap"); click("Çıkış yap")
        waitForText("Çıkış yapılsın mı?")
        compose.onAllNodes(hasText("Çıkış yap"))[1].performClick()
        waitForText("Önce ebeveyn hesabı")
        assertEquals(null, app.session.state.value?.account)
    }

    /** Deleting the account needs the password; then the server forgets it and the app goes to sign-in. */
    @Test fun deleteAccount() {
        signedIn()
        launch()
        openParent()
        scrollTo("Hesabı sil"); click("Hesabı sil")
        waitForText("Hesap silinsin mi?")
        type("yanlis1234", "Şifre")
        compose.onAllNodes(hasText("Hesabı sil"))[1].performClick()
        waitForText("Şifre hatalı.")
        type("sifre1234", "Şifre")
        compose.onAllNodes(hasText("Hesabı sil"))[1].performClick()
        waitForText("Önce ebeveyn hesabı")
        assertFalse(server.hasAccount("veli@example.com"))
        assertEquals(null, app.progress.state.value.child)
    }
}
