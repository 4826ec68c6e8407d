/*
 * Checks two things about the teacher panel. First, an account made a teacher unlocks the parent
 * area with its password and taps the panel entry while offline, which shows an error. A retry
 * once online then loads a one-time session link with next=/ogretmen in a WebView. Second,
 * allowedNavigation is checked against a fixed table of accepted and rejected URLs.
 */
package app.obmetro

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import app.obmetro.ui.allowedNavigation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TeacherPanelTest : AppTest() {
    /**
     * Depth-first search of the view tree; it returns the first WebView found, or null if there is
     * none.
     */
    private fun View.webView(): WebView? = this as? WebView
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).webView() } }

    /** A teacher account opens the panel from the parent area: a web session, retried after a failure, loaded in the WebView. */
    @Test fun teacherOpensPanel() {
        val email = signedIn()
        server.makeTeacher(email)
        val scenario = launch()
        waitForText("Profil"); compose.onNode(hasText("Profil") and hasClickAction()).performClick()
        waitForText("Ebeveyn alanı"); compose.onNodeWithText("Ebeveyn alanı").performClick()
        waitForText("hesap şifreni gir")
        compose.onNode(hasSetTextAction()).performTextInput("sifre1234")
        compose.onNodeWithText("Devam").performClick()
        waitForText("PDF Raporu")
        // The panel entry can lie outside the visible part of the scrollable list, so the list is
        // scrolled until that node exists.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Öğretmen paneli"))
        // Offline, the first attempt fails and shows the connection error with a retry button.
        server.offline = true
        compose.onNodeWithText("Öğretmen paneli").performClick()
        waitForText("İnternet bağlantısı gerekli.")
        server.offline = false
        compose.onNodeWithText("Yeniden dene").performClick()
        var url: String? = null
        // Polls for up to 10 s on the activity's thread, reading the last URL loaded into the
        // WebView through its Robolectric shadow; a missing WebView gives null and keeps the wait
        // going.
        compose.waitUntil(10_000) { scenario.onActivity { url = it.window.decorView.webView()?.let { w -> shadowOf(w).lastLoadedUrl } }; url != null }
        // %2Fogretmen is the URL-encoded /ogretmen; the URL itself is the failure message.
        assertTrue(url, url!!.startsWith("https://ogretmen.obmetro.app/oturum?t=") && url!!.endsWith("next=%2Fogretmen"))
    }

    /** The WebView may only go to the panel hosts over plain HTTPS. */
    @Test fun panelNavigationRule() {
        // The accepted cases include an upper-case host and an explicit port 443.
        val ok = listOf("https://ogretmen.obmetro.app/x", "https://OBMETRO.app:443/")
        // These are rejected: null, plain http, another port, user info, a look-alike host suffix,
        // a javascript: URL and an unparsable string.
        val no = listOf(null, "http://ogretmen.obmetro.app/", "https://ogretmen.obmetro.app:8443/",
            "https://u:p@ogretmen.obmetro.app/", "https://obmetro.app.evil.example/", "javascript:alert(1)", "::")
        // Results are compared in order: true for each ok entry, then false for each no entry.
        assertEquals(ok.map { true } + no.map { false }, (ok + no).map(::allowedNavigation))
    }
}
