/*
 * Checks that a homework result finished offline is queued and later delivered. The test signs in
 * and adds a one-item homework on the test server. It reads the right answers from the bundled
 * grade 1 catalog and answers every question correctly. It cuts the connection just before the
 * last answer, so only sending the result can fail. It then checks the server has nothing,
 * reconnects, goes back to the homework list, and expects the queued result to arrive.
 */
package app.obmetro

import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.obmetro.stub.HomeworkItem
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HomeworkTest : AppTest() {
    /** A homework quiz finished offline is queued, then delivered when the list is opened again online. */
    @Test fun homeworkResultQueuedOfflineThenDelivered() {
        val email = signedIn()
        val aid = server.addHomework("Okul kuralları", listOf(HomeworkItem("1/hayat/okul", 0)), email = email)
        // Takes the "a" field of each "hayat/okul" entry, so the list holds each question's right
        // answer in bank order.
        val answers = Json.parseToJsonElement(app.assets.open("catalog/1.json").bufferedReader().readText())
            .jsonObject["hayat/okul"]!!.jsonArray.map { it.jsonObject["a"]!!.jsonPrimitive.content }
        launch()
        waitForText("Ödevlerim")
        compose.waitForIdle()
        compose.onNodeWithText("Ödevlerim").performScrollTo().performClick()
        waitForText("Okul kuralları")
        waitForText("1 bekleyen ödev")
        compose.onNodeWithText("Çöz").performClick()
        // The loop runs once per bank entry, so the quiz is expected to ask every bank question
        // once.
        for (i in 1..answers.size) {
            waitForText("$i/${answers.size}")
            compose.waitForIdle()
            if (i == answers.size) server.offline = true
            // Screen order is not assumed: the test clicks whichever known answer is on screen
            // now.
            compose.onNodeWithText(answers.first { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }).performScrollTo().performClick()
            // A right answer moves on by itself after 1.3 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400))
        }
        waitForText("bağlantı yok, saklandı")
        // An empty map shows that nothing reached the server while it was offline.
        assertEquals(emptyMap<String, Any>(), server.homeworkResults(aid, email))
        server.offline = false
        compose.onNodeWithContentDescription("Geri").performClick()
        waitForText("✓ %100")
        waitForText("0 bekleyen ödev")
        // The result is stored under the item key plus "#0". A count of 10 means every answer
        // counted as correct.
        assertEquals("10", server.homeworkResults(aid, email)["1/hayat/okul#0"]!!["correct"].toString())
    }
}
