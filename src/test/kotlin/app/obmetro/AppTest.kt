package app.obmetro

import android.os.Looper
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.obmetro.data.LoginResult
import app.obmetro.stub.StubServer
import java.io.File
import androidx.datastore.preferences.core.edit
import androidx.work.Configuration
import androidx.work.WorkManager
import app.obmetro.data.prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The stand-in server, started once for the test JVM on this machine's port 443. */
object Server {
    val stub: StubServer by lazy {
        StubServer.start(443, File(System.getProperty("stub.keyStore")), "changeit")
    }
}

/** Base of the tests that run the app from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()

    val app: ObmetroApp get() = ApplicationProvider.getApplicationContext()
    val server: StubServer get() = Server.stub

    /** Each test starts from a fresh install: a clean server (the saved settings are cleared after each test). */
    @Before fun freshInstall() {
        server.reset()
        // The manifest's startup provider sets WorkManager up on a device; Robolectric does not run it.
        runCatching { WorkManager.initialize(app, Configuration.Builder().build()) }
    }

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    /**
     * Closes this test's screens and stops its app coroutines, so they cannot act in the next test, and
     * clears the saved settings: the settings store lives as long as the JVM, and the next test's app reads
     * it as soon as it is created, before any @Before runs.
     */
    @After fun stopApp() {
        scenarios.forEach { runCatching { it.close() } }
        app.scope.cancel()
        offMain { app.prefs.edit { it.clear() } }
    }

    /**
     * Runs [block] off the main thread and keeps the main looper running until it ends: a DataStore edit runs
     * its change on the caller's dispatcher while it holds the store, so an edit the app started on the main
     * looper must get to run first (blocking the looper, as runBlocking does, would wait on it for ever).
     */
    fun <T> offMain(block: suspend () -> T): T {
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        waitFor(30_000) { result.isCompleted }
        return runBlocking { result.await() }
    }

    /** Changes the open progress the way the app does, off the test thread, and waits for it. */
    fun updateProgress(fn: (JsonObject) -> JsonObject) {
        var done = false
        app.scope.launch { app.progress.update(fn); done = true }
        waitFor { done }
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    /** Runs the main looper until [done] holds, or fails after [ms] of waiting. */
    fun waitFor(ms: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Waits until a node with [text] (a substring) is in the tree; prints the tree when it never comes. */
    fun waitForText(text: String, ms: Long = 15_000) {
        try {
            compose.waitUntil(ms) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: ComposeTimeoutException) {
            val roots = compose.onAllNodes(isRoot())
            roots.fetchSemanticsNodes().indices.forEach { println(roots[it].printToString(Int.MAX_VALUE)) }
            throw e
        }
    }

    /**
     * A verified account made through the app's own Api, signed in and past onboarding. With [child],
     * the server already holds a progress with the child "Ada" in [grade], which the sign-in merges.
     */
    fun signedIn(
        email: String = "veli@example.com",
        password: String = "sifre1234",
        child: Boolean = true,
        grade: String = "1",
    ): String = offMain {
        app.api.post("/api/signup", mapOf("name" to "Veli", "email" to email, "password" to password))
        app.api.post("/api/verify-code", mapOf("email" to email, "code" to server.lastCode(email)!!))
        if (child) server.setProgress(email, Json.parseToJsonElement(
            """{"v":1,"savedAt":1,"profile":{"name":"Ada","avatar":"🦊"},"lessons":{"grade":"$grade"}}""").jsonObject)
        val ok = app.api.login(email, password) as LoginResult.Ok
        app.session.finishOnboarding()
        app.session.signIn(ok.account)
        email
    }
}
