package app.obmetro

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import app.obmetro.ui.INTRO
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class StartTest : AppTest() {
    /** Fresh install: the app from the manifest, the splash, then the first onboarding page. Saves target/screen.png. */
    @Test fun coldStartShowsSplashThenOnboarding() {
        // A process that already showed the splash skips it: this test starts as a new process would.
        Class.forName("app.obmetro.ui.RootKt").getDeclaredField("splashShown").apply { isAccessible = true }.setBoolean(null, false)
        compose.mainClock.autoAdvance = false
        val scenario = launch()
        assertTrue(RuntimeEnvironment.getApplication() is ObmetroApp)
        compose.onNodeWithContentDescription("gülümseyen baykuş", substring = true).assertExists()
        compose.mainClock.autoAdvance = true
        compose.waitUntil(15_000) {
            compose.onAllNodes(androidx.compose.ui.test.hasText(INTRO[0].title)).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText(INTRO[0].title).assertIsDisplayed()
        compose.onNodeWithText("Geç").assertIsDisplayed()
        scenario.onActivity { a ->
            val v = a.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
