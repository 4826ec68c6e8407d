package app.obmetro

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.obmetro.data.LoginResult
import app.obmetro.stub.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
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

    @Before fun resetServer() = server.reset()

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** Runs the main looper until [done] holds, or fails after [ms] of waiting. */
    fun waitFor(ms: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** A verified account made through the app's own Api, signed in and past onboarding. */
    fun signedIn(email: String = "veli@example.com", password: String = "sifre1234"): String = runBlocking {
        app.api.post("/api/signup", mapOf("name" to "Veli", "email" to email, "password" to password))
        app.api.post("/api/verify-code", mapOf("email" to email, "code" to server.lastCode(email)!!))
        val ok = app.api.login(email, password) as LoginResult.Ok
        app.session.finishOnboarding()
        app.session.signIn(ok.account)
        email
    }
}
