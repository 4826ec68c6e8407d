package app.obmetro

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import app.obmetro.data.LoginResult
import app.obmetro.data.prefs
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class AuthTest : AppTest() {
    // Every test's app shares the process-wide DataStore: start as a fresh install, leave no app running.
    @Before fun freshInstall() = runBlocking { app.prefs.edit { it.clear() }; Unit }
    @After fun stopApp() = app.scope.cancel()

    /** Launches MainActivity and waits until no splash covers the screen (a cold start's splash takes taps). */
    private fun launchPastSplash() = launch().also {
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasContentDescription("gülümseyen baykuş", substring = true)).fetchSemanticsNodes().isEmpty()
        }
    }

    private val email = "veli@example.com"

    /** An onboarded, signed-out install; with [verified], [email] has a verified account (password sifre1234). */
    private fun signedOut(verified: Boolean = true) = runBlocking {
        app.session.finishOnboarding()
        if (verified) {
            app.api.post("/api/signup", mapOf("name" to "Veli", "email" to email, "password" to "sifre1234"))
            app.api.post("/api/verify-code", mapOf("email" to email, "code" to server.lastCode(email)!!))
        }
    }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)
    private fun typeCode(code: String) = compose.onAllNodes(hasSetTextAction())[0].performTextReplacement(code)

    private fun openLogin(id: String, password: String) {
        launchPastSplash()
        click("E-posta ile giriş yap")
        waitForText("Tekrar hoş geldiniz!")
        type("E-posta ya da kullanıcı adı", id)
        type("Şifre", password)
    }

    /** The signed-out start shows the sign-in; e-mail and password lead in, to child setup. */
    @Test fun signInWithEmail() {
        signedOut()
        openLogin(" Veli@Example.com ", "sifre1234")
        click("Giriş yap")
        waitForText("Şimdi çocuğunuz")
    }

    /** 401, offline and 429 are each told in words on the sign-in step. */
    @Test fun signInErrors() {
        signedOut()
        openLogin(email, "yanlis123")
        click("Giriş yap")
        waitForText("E-posta, kullanıcı adı veya şifre hatalı.")
        server.offline = true
        click("Giriş yap")
        waitForText("İnternet bağlantısı gerekli.")
        server.offline = false
        runBlocking { repeat(4) { assertTrue(app.api.login(email, "yanlis123") is LoginResult.Failed) } }
        click("Giriş yap")
        waitForText("Çok fazla deneme yaptın.")
    }

    /** A username signs in; an unverified username has no mailbox, nor does a forgotten username password. */
    @Test fun usernameAccounts() {
        server.addStudent("ali", "sifre1234")
        server.addStudent("can", "sifre1234", verified = false)
        signedOut(verified = false)
        openLogin("can", "sifre1234")
        click("Giriş yap")
        waitForText("Hesabın şu anda açılamıyor. Öğretmenine sor.")
        click("Şifremi unuttum")
        waitForText("Şifreni öğretmenine sor.")
        type("E-posta ya da kullanıcı adı", "Ali")
        click("Giriş yap")
        waitForText("Şimdi çocuğunuz")
    }

    /** 403 unverified: the verify step with a fresh code; the code finishes the sign-in. */
    @Test fun unverifiedSignInGoesToVerify() {
        signedOut(verified = false)
        runBlocking { app.api.post("/api/signup", mapOf("name" to "Veli", "email" to email, "password" to "sifre1234")) }
        openLogin(email, "sifre1234")
        click("Giriş yap")
        waitForText("E-postanı henüz doğrulamadın.")
        // The fresh code is sent once the step shows; the button reads "Doğrula" again when it is out.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Doğrula")).fetchSemanticsNodes().isNotEmpty() }
        typeCode(server.lastCode(email)!!)
        waitForText("Şimdi çocuğunuz")
    }

    /**
     * Sign-up checks the form, then asks for the mailed code; resend waits out its countdown and
     * starts it again; a wrong code is refused, the right one signs in.
     */
    @Test fun signUpVerifyResend() {
        runBlocking { app.session.finishOnboarding() }
        launchPastSplash()
        click("Ebeveyn hesabı oluştur")
        type("Adınız", "Veli")
        type("E-posta", email)
        type("Şifre (en az 8 karakter)", "kisa")
        click("Kayıt ol")
        waitForText("Şifre en az 8 karakter olmalı.")
        type("Şifre (en az 8 karakter)", "sifre1234")
        click("Kayıt ol")
        waitForText("Devam etmek için onay kutusunu işaretle.")
        compose.onNode(hasText("18 yaşından", substring = true)).performSemanticsAction(SemanticsActions.OnClick)
        click("Kayıt ol")
        waitForText("E-postanı doğrula")
        val firstCode = server.lastCode(email)!!
        compose.onNode(hasText("Kodu yeniden gönder (", substring = true)).assertIsNotEnabled()
        compose.mainClock.advanceTimeBy(61_000)
        compose.onNodeWithText("Kodu yeniden gönder").assertIsEnabled().performClick()
        waitForText("Yeni kod e-postana gönderildi.")
        compose.onNode(hasText("Kodu yeniden gönder (", substring = true)).assertIsNotEnabled()
        val code = server.lastCode(email)!!
        typeCode(if (firstCode == code) "000000" else firstCode)
        waitForText("Kod hatalı ya da süresi dolmuş.")
        typeCode(code)
        waitForText("Şimdi çocuğunuz")
    }

    /** Forgot password: the mailed code and a new password (at least 8 characters) sign in. */
    @Test fun forgotAndReset() {
        signedOut()
        openLogin("", "")
        click("Şifremi unuttum")
        waitForText("Şifreni mi unuttun?")
        type("E-posta", email)
        click("Kodu gönder")
        waitForText("Yeni şifre belirle")
        typeCode(server.lastCode(email)!!)
        type("Yeni şifre (en az 8 karakter)", "kisa")
        click("Şifreyi kaydet")
        waitForText("Şifre en az 8 karakter olmalı.")
        type("Yeni şifre (en az 8 karakter)", "yenisifre1")
        click("Şifreyi kaydet")
        waitForText("Şimdi çocuğunuz")
        runBlocking { assertTrue(app.api.login(email, "sifre1234") is LoginResult.Failed) }
    }
}
