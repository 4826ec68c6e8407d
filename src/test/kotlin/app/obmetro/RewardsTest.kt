/*
 * Checks the level-up dialog and the rewards screen through the UI. Progress is seeded directly
 * with updateProgress rather than earned by playing. Each test first waits until rewardSeen reads
 * 1 and only then adds XP. Acknowledging the dialog with "Harika!" raises rewardSeen to the new
 * level. On the rewards screen, worn avatars and titles are stored on the child profile.
 */
package app.obmetro

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.obmetro.data.addXp
import app.obmetro.data.child
import app.obmetro.data.logTest
import app.obmetro.data.rewardSeen
import org.junit.Assert.assertEquals
import org.junit.Test

class RewardsTest : AppTest() {
    /**
     * performScrollTo fails on a node that has no scrollable parent, so that failure is swallowed
     * and the click still happens.
     */
    private fun click(text: String) = compose.onAllNodes(hasText(text)).onFirst().run { runCatching { performScrollTo() }; performClick() }
    /**
     * Polls until no node contains the text.
     */
    private fun gone(text: String) = waitFor { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

    /** XP past a level (here by claiming a quest) greets the new level with its rewards once; "Harika!" marks it seen. */
    @Test fun levelUpDialogOnceOnNewLevel() {
        signedIn()
        launch()
        waitForText("Merhaba, Ada!")
        waitFor { app.progress.state.value.rewardSeen == 1 }
        // 45 XP stays on level 1, since level 2 starts at 50. Three 10/10 tests complete a quest,
        // which offers its claim, and the +10 XP claim lifts the total to 55.
        updateProgress { it.addXp(45).logTest(10, 10).logTest(10, 10).logTest(10, 10) }
        waitForText("Seviye 1 · 45 puan")
        click("Ödülü al +10 XP")
        waitForText("Seviye 2!")
        waitForText("Penguen")
        click("Harika!")
        gone("Seviye 2!")
        // rewardSeen reaching 2 records level 2 as shown, so its dialog does not return.
        waitFor { app.progress.state.value.rewardSeen == 2 }
        waitForText("Seviye 2 · 55 puan")
    }

    /** The rewards screen from the profile tab: level and next reward from XP, an unlocked avatar and title
     *  are worn, a frame above the level stays locked. */
    @Test fun rewardsScreenWearsUnlockedAndLocksTheRest() {
        signedIn()
        launch()
        waitForText("Merhaba, Ada!")
        waitFor { app.progress.state.value.rewardSeen == 1 }
        // 200 XP is exactly xpForLevel(3), so a single jump from level 1 greets level 3.
        updateProgress { it.addXp(200) }
        waitForText("Seviye 3!")
        click("Harika!")
        click("Profil")
        click("Ödüller")
        waitForText("Ödüllerim")
        waitForText("Seviye 3 · 200 puan")
        waitForText("Sonraki ödül: 🏆 Kupa · Seviye 4")
        // 250 points left means the next reward's level 4 starts at 450 XP.
        waitForText("Sonraki ödüle 250 puan kaldı.")
        compose.onNodeWithContentDescription("Avatar Penguen").performScrollTo().performClick()
        waitFor { app.progress.state.value.child?.avatar == "🐧" }
        compose.onNodeWithContentDescription("Kâşif").performScrollTo().performClick()
        waitFor { app.progress.state.value.child?.title == "kasif" }
        compose.onNodeWithContentDescription("Güneş Çerçevesi, kilitli, seviye 4").performScrollTo().performClick()
        // The frame needs level 4, so clicking it at level 3 leaves the frame unset.
        assertEquals(null, app.progress.state.value.child?.frame)
        compose.onNodeWithContentDescription("Avatar kilitli, seviye 5").assertExists()
    }
}
