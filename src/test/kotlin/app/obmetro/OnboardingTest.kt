package app.obmetro

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.obmetro.ui.INTRO
import org.junit.Test

class OnboardingTest : AppTest() {
    /** Launches MainActivity and waits until no splash covers the screen (a cold start's splash takes taps). */
    private fun launchPastSplash() = launch().also {
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasContentDescription("gülümseyen baykuş", substring = true)).fetchSemanticsNodes().isEmpty()
        }
    }

    /**
     * First run: every intro page in turn, "Başlayalım" on the last one leads to the parent sign-in;
     * a second (warm) start shows no splash and no intro, straight the sign-in.
     */
    @Test fun pagesThenFinishOnceThenWarmStartGoesToSignIn() {
        val first = launchPastSplash()
        INTRO.forEachIndexed { i, page ->
            waitForText(page.title)
            if (i < INTRO.lastIndex) {
                compose.onNodeWithText("Geç").assertExists()
                compose.onNodeWithText("Devam").performClick()
            }
        }
        compose.onNodeWithText("Geç").assertDoesNotExist()
        compose.onNodeWithText("Başlayalım").performClick()
        waitForText("Önce ebeveyn hesabı")
        first.close()

        compose.mainClock.autoAdvance = false
        launch()
        compose.onNodeWithText("Önce ebeveyn hesabı").assertExists()
        compose.onNodeWithContentDescription("gülümseyen baykuş", substring = true).assertDoesNotExist()
        compose.onNodeWithText(INTRO[0].title).assertDoesNotExist()
    }
}
