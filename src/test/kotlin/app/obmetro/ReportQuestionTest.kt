/*
 * Covers reporting a faulty question from the quiz screen. Online, the report is posted at once.
 * Offline, it is queued, and a later quiz screen flushes the queue once the network is back. A
 * separate check makes sure two overlapping flushes do not send a report twice. The UI test clicks
 * a wrong choice taken from okulBank so the report link stays visible, then reads the fake
 * server's recorded reports. The second test calls app.reports directly through offMain with a
 * stub sender.
 */
package app.obmetro

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.obmetro.data.Delivery
import app.obmetro.data.QueuedReport
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

class ReportQuestionTest : AppTest() {
    /** Online a report reaches the server with its reason, note and where the question stands; offline it is
     *  queued and sent when the next quiz opens with the network back. */
    @Test fun reportSentOrQueuedThenSent() {
        signedIn()
        launch()
        openOkulTest()
        // The test clicks the second element of each bank entry as the wrong choice for that
        // question.
        val bank = okulBank()
        waitForText("1/10")
        val first = shownQuestion(bank)
        click(bank.getValue(first).second) // a wrong pick keeps the question, with the report link
        click("⚑ Hatalı soru bildir")
        click("Cevap yanlış")
        compose.onNode(hasSetTextAction()).performTextInput("şıklar karışık")
        click("Gönder")
        waitForText("Teşekkürler, bildirimin bize ulaştı.")
        val sent = server.questionReports().single()
        // Each field is compared as its JSON primitive's string content, so the test index is
        // matched as the text "0".
        assertEquals(listOf(first, "wrong-answer", "şıklar karışık", "1/hayat/okul", "0"),
            listOf("q", "reason", "note", "path", "test").map { (sent[it] as JsonPrimitive).content })

        click("Devam")
        waitForText("2/10")
        val second = shownQuestion(bank)
        // From here the fake server refuses requests, so the second report cannot be delivered.
        server.offline = true
        click(bank.getValue(second).second)
        click("⚑ Hatalı soru bildir")
        click("Şık eksik")
        click("Gönder")
        waitForText("İnternet gelince bildirimin gönderilecek.")
        // The count is still one, because the second report is only queued.
        assertEquals(1, server.questionReports().size)

        server.offline = false
        // Leaving the quiz and opening Test 1 again starts a new quiz screen, and opening it
        // flushes the queue now that the server is back online.
        compose.onAllNodes(hasContentDescription("Geri")).onFirst().performClick()
        waitForText("Dinleyerek çöz")
        click("Test 1")
        waitForText("1/10")
        waitFor(15_000) { server.questionReports().size == 2 }
        assertEquals(listOf(second, "missing-choice"), listOf("q", "reason").map { (server.questionReports()[1][it] as JsonPrimitive).content })
    }

    /** Two flushes at once, as from two quiz screens opened together, send a queued report only once. */
    @Test fun overlappingFlushesSendOnce() {
        val sends = AtomicInteger()
        val both = CompletableDeferred<Unit>()
        // The stub counts its calls. A second call completes both, which releases the two waiting
        // calls. With only one call, the first waits up to 2 seconds, which keeps that first flush
        // busy while the other flush runs.
        val send: suspend (JsonObject) -> Delivery = {
            if (sends.incrementAndGet() == 2) both.complete(Unit)
            withTimeoutOrNull(2_000) { both.await() }
            Delivery.OK
        }
        offMain {
            app.reports.add("veli@example.com", QueuedReport("q1", """{"q":"2+2"}"""))
            // coroutineScope returns only after both launched flushes finish, so the count read
            // below is final.
            coroutineScope { repeat(2) { launch { app.reports.flush("veli@example.com", send) } } }
        }
        assertEquals(1, sends.get())
    }
}
