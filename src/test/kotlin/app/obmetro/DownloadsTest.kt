/*
 * Drives the parent area's offline-content screen end to end against the stub server, as a premium
 * account. The premium flag, a PDF, a voice pack and a download rate are all set before launch, so
 * the list is there when the screen opens. Progress and results are read from app.downloads
 * (items, fileFor, voiceFile). What the app opens is read from Robolectric's record of started
 * activities.
 */
package app.obmetro

import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DownloadsTest : AppTest() {
    /** A premium account downloads a PDF (pause, resume, HUD), opens it, removes it; a voice pack is indexed; a blank booklet is saved and opened. */
    @Test fun downloadPauseResumeOpenRemove() {
        val email = signedIn()
        server.makePremium(email)
        server.addPdf("sekil", "1", "matematik", "sekiller", "Şekiller föyü")
        server.addVoicePack("ses1", "1", "Sesli sorular", listOf("abc"))
        // The rate is set before the tap, so the download is still running when the pause button
        // is tapped.
        server.downloadRate = 100
        launch()
        waitForText("Ada")
        compose.onNodeWithText("Profil").performClick()
        compose.onNodeWithText("Ebeveyn alanı").performScrollTo().performClick()
        waitForText("Hesap şifresi")
        // The parent area asks for the account password, which is the default signedIn password.
        compose.onNodeWithText("Hesap şifresi").performTextInput("sifre1234")
        compose.onNodeWithText("Devam").performClick()
        waitForText("Çevrimdışı içerik")
        compose.onNodeWithText("Çevrimdışı içerik").performScrollTo().performClick()
        waitForText("Şekiller föyü")
        compose.onNodeWithText("İndir").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("indirme sürüyor", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // Waiting for some bytes makes the pause land mid-download, so the later paused < length
        // check means the resume went on past that point.
        waitFor { (app.downloads.items.value.singleOrNull()?.bytesDone ?: 0) > 0 }
        compose.onNodeWithContentDescription("Şekiller föyü duraklat").performClick()
        waitForText("Duraklatıldı")
        val paused = app.downloads.items.value.single().bytesDone
        server.downloadRate = 0
        compose.onNodeWithContentDescription("Şekiller föyü devam et").performClick()
        waitForText("İndirildi")
        val file = app.downloads.fileFor("sekil")!!
        // A finished download's file is exactly the size the item reported as its total.
        assertEquals(app.downloads.items.value.single().bytesTotal, file.length())
        check(paused < file.length())
        compose.onNodeWithText("Aç").performClick()
        // nextStartedActivity returns the intent the app started, so "Aç" must hand the file out
        // as a PDF view.
        val open = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("application/pdf", open.type)
        compose.onNodeWithContentDescription("Şekiller föyü listeden kaldır").performClick()
        waitForText("İndir")
        // Removing the item also deletes its file on disk. Deleting may finish after the button
        // shows "İndir" again, so it is polled.
        waitFor { !file.exists() }

        compose.onNodeWithText("Ses paketleri").performClick()
        waitForText("Sesli sorular")
        compose.onNodeWithText("İndir").performClick()
        waitFor { app.downloads.voiceFile("abc") != null }
        // After the pack is indexed, only "ses1" is downloaded, because "sekil" was removed above.
        assertNotNull(app.downloads.fileFor("ses1"))
        assertNull(app.downloads.fileFor("sekil"))

        // A blank booklet made on the device, saved to Downloads and opened.
        compose.onNodeWithText("Testler ve kitapçık").performClick()
        waitForText("PDF kaydet")
        compose.onAllNodesWithText("PDF kaydet")[0].performClick()
        var view: Intent? = null
        // Saving runs asynchronously, so the recorded intents are polled and the first one seen is
        // kept.
        waitFor { shadowOf(app).nextStartedActivity?.also { view = it } != null }
        assertEquals(Intent.ACTION_VIEW, view!!.action)
        assertEquals("application/pdf", view!!.type)
        // The saved file's first four bytes, read through its content URI, must be the PDF header.
        assertEquals("%PDF", app.contentResolver.openInputStream(view!!.data!!)!!.use { String(it.readBytes(), 0, 4) })
    }
}
