package app.obmetro

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import app.obmetro.data.child
import app.obmetro.data.grade
import org.junit.Assert.assertEquals
import org.junit.Test

class ChildSetupTest : AppTest() {
    /** Launches MainActivity and waits until no splash covers the screen (a cold start's splash takes taps). */
    private fun launchPastSplash() = launch().also {
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasContentDescription("gülümseyen baykuş", substring = true)).fetchSemanticsNodes().isEmpty()
        }
    }

    /**
     * Signed in without a child profile: child setup; the button waits for a name and a grade;
     * name (trimmed), pet and grade are kept and home greets the child.
     */
    @Test fun nameAndPetAndGradeLeadHome() {
        signedIn(child = false)
        launchPastSplash()
        waitForText("Şimdi çocuğunuz")
        compose.onNodeWithText("Ad").performTextReplacement("  Ece ")
        compose.onNodeWithContentDescription("Panda").performScrollTo().performClick()
        compose.onNodeWithText("Maceraya başla").performScrollTo().assertIsNotEnabled()
        compose.onNodeWithText("Anasınıfı").performScrollTo().performClick()
        compose.onNodeWithText("Maceraya başla").assertIsEnabled().performClick()
        waitForText("Merhaba, Ece!")
        val p = app.progress.state.value
        assertEquals("Ece", p.child?.name)
        assertEquals("🐼", p.child?.avatar)
        assertEquals("ana", p.grade)
    }
}
