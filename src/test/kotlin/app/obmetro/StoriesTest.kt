package app.obmetro

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.obmetro.data.STORIES
import app.obmetro.data.endings
import app.obmetro.data.storiesDone
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Test

class StoriesTest : AppTest() {
    private fun tap(text: String) {
        waitForText(text)
        compose.onAllNodesWithText(text)[0].performScrollTo().performClick()
    }

    private fun stat(key: String) =
        app.progress.state.value["modules"]?.jsonObject?.get(STORIES)?.jsonObject?.get(key)?.jsonPrimitive?.long

    /** A story read to both endings: choices lead on, the quiz counts only a first try, each ending is saved once. */
    @Test fun storyChoicesQuizAndEndings() {
        signedIn(); launch()
        tap("Sesli Hikayeler"); tap("Paylaşan Sincap"); tap("Fındıklarını paylaş")
        // A wrong first try shows the hint and is the one answer recorded.
        tap("Ona kızdı"); waitForText("İpucu: Fındık ilk karar anında")
        tap("Fındıklarını paylaştı")
        waitForText("Son · Değer: Paylaşmak")
        waitFor { stat("plays") == 1L }
        assertEquals(listOf("paylasan-sincap"), app.progress.state.value.storiesDone)
        assertEquals(1L, stat("wrong")); assertEquals(0L, stat("correct")); assertEquals(0L, stat("bestScore"))
        // The other way to the second ending.
        tap("Başka bir son bul"); tap("Yoluna devam et"); tap("Eve git")
        waitForText("Son · Değer: Yardımseverlik")
        waitFor { stat("plays") == 2L }
        assertEquals(listOf("paylasan-sincap:son-mutlu", "paylasan-sincap:son-yalniz"), app.progress.state.value.endings)
        assertEquals(listOf("paylasan-sincap"), app.progress.state.value.storiesDone)
    }
}
