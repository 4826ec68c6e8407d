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
import kotlinx.coroutines.runBlocking
import org.junit.Test

class AuthTest : AppTest() {
    /** Launches MainActivity and waits until no splash covers the screen (a cold start's splash takes taps). */
    private fun launchPastSplash() = launch().also {
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasContentDescription("gülümseyen baykuş", substring = true)).fetchSemanticsNodes().isEmpty()
        }
    }

    private val email = "veli@example.com"

    /** An onboarded, signed-out install where [email] has an account (password sifre1234), [verified] or not. */
    private fun signedOut(verified: Boolean = true) = offMain {
        app.session.finishOnboarding()
        app.api.post("/api/signup", mapOf("name" to "Veli", "email" to email, "password" to "sifre1234"))
        if (verified) app.api.post("/api/verify-code", mapOf("email" to email, "code" to server.lastCode(email)!!))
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

    /**
     * The sign-in step words each failure: 401, offline, an unverified username (no mailbox to reach),
     * 429 after too many wrong tries; an unverified e-mail goes to the verify step and a fresh code is mailed.
     */
    @Test fun signInErrors() {
        server.addStudent("can", "sifre1234", verified = false)
        signedOut(verified = false)
        val mailed = server.lastCode(email)
        openLogin(email, "yanlis123")
        click("Giriş yap")
        waitForText("E-posta, kullanıcı adı veya şifre hatalı.")
        server.offline = true
        click("Giriş yap")
        waitForText("İnternet bağlantısı gerekli.")
        server.offline = false
        type("E-posta ya da kullanıcı adı", "can")
        type("Şifre", "sifre1234")
        click("Giriş yap")
        waitForText("Hesabın şu anda açılamıyor. Öğretmenine sor.")
        runBlocking { repeat(5) { app.api.login("can", "yanlis123") } }
        click("Giriş yap")
        waitForText("Çok fazla deneme yaptın.")
        type("E-posta ya da kullanıcı adı", email)
        click("Giriş yap")
        waitForText("E-postanı henüz doğrulamadın.")
        waitFor { server.lastCode(email) != mailed }
    }

    /**
     * Sign-up checks the form, then asks for the mailed code; resend waits out its countdown and
     * starts it again; a wrong code is refused, the right one signs in.
     */
    @Test fun signUpVerifyResend() {
        offMain { app.session.finishOnboarding() }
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

    /**
     * Forgot password: a username is told to ask the teacher; an e-mail goes on, with the mailed code and
     * a new password (at least 8 characters) signing in.
     */
    @Test fun forgotAndReset() {
        signedOut()
        openLogin("ali", "")
        click("Şifremi unuttum")
        waitForText("Şifreni öğretmenine sor.")
        type("E-posta ya da kullanıcı adı", email)
        click("Şifremi unuttum")
        waitForText("Şifreni mi unuttun?")
        click("Kodu gönder")
        waitForText("Yeni şifre belirle")
        typeCode(server.lastCode(email)!!)
        type("Yeni şifre (en az 8 karakter)", "kisa")
        click("Şifreyi kaydet")
        waitForText("Şifre en az 8 karakter olmalı.")
        type("Yeni şifre (en az 8 karakter)", "yenisifre1")
        click("Şifreyi kaydet")
        waitForText("Şimdi çocuğunuz")
    }
}
