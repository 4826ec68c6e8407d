/*
 * Runs the account screens (sign-in, sign-up, email verification, forgotten and reset password) as
 * one ViewModel whose Compose state fields the UI reads and writes. Each action checks input
 * locally, then sends its network call through run, which sets busy and clears error before
 * launching the call in viewModelScope. Results either set error or notice, or move step through
 * go. A successful sign-in returns to home and hands the account to app.session. Input without an
 * '@' counts as a username and gets a message pointing to the teacher instead of an email flow.
 */
package app.obmetro.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.obmetro.ObmetroApp
import app.obmetro.data.LoginResult

import kotlinx.coroutines.launch

/** All account screens plus the state they share. */
class AuthModel(
    private val app: ObmetroApp,
    /** Where the flow lands once the account is usable. */
    val home: Step = Step.Welcome,
) : ViewModel() {
    /**
     * The flow opens on home, and back() from Login or Signup returns there.
     */
    var step by mutableStateOf(home)
    var name by mutableStateOf("")
    var email by mutableStateOf("")
    var password by mutableStateOf("")
    var code by mutableStateOf("")
    var consent by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)

    private val cleanEmail get() = email.trim().lowercase()
    private val isUsername get() = !cleanEmail.contains('@')

    /** Move to a step, clearing anything said on the previous one. */
    fun go(next: Step) { error = null; notice = null; code = ""; step = next }

    /** Step back to the screen that leads to the current one. */
    fun back() {
        val previous = when (step) {
            Step.Login, Step.Signup -> home
            // If home is Step.Login, back from Verify goes to Login. For any other home it goes to
            // Signup.
            Step.Verify -> if (home == Step.Login) Step.Login else Step.Signup
            Step.Forgot -> Step.Login
            Step.Reset -> Step.Forgot
            Step.Welcome -> Step.Welcome
        }
        go(previous)
    }

    private fun run(work: suspend () -> Unit) {
        busy = true; error = null
        // The launch returns at once, so callers finish before the request does. busy goes false
        // only after work completes.
        viewModelScope.launch { work(); busy = false }
    }

    private suspend fun signIn() {
        when (val r = app.api.login(cleanEmail, password)) {
            is LoginResult.Ok -> {
                // This sets step directly instead of calling go, so a notice already on screen
                // stays after sign-in.
                password = ""; code = ""; step = home
                app.session.signIn(r.account)
            }
            is LoginResult.Failed -> when {
                // A username has no mailbox for a code, so an unverified username gets the teacher
                // message instead of the Verify step.
                r.unverified && isUsername ->
                    error = "Hesabın şu anda açılamıyor. Öğretmenine sor."
                !r.unverified -> error = r.message
                else -> {
                    // go clears notice, so the notice must be set after this call.
                    go(Step.Verify)
                    notice = "E-postanı henüz doğrulamadın. Yeni bir kod gönderdik."
                    app.api.post("/api/resend-verification", mapOf("email" to cleanEmail))
                }
            }
        }
    }

    fun login() = run { signIn() }

    fun signup() {
        error = when {
            !cleanEmail.matches(EMAIL) -> "Geçerli bir e-posta adresi gir."
            password.length < 8 -> "Şifre en az 8 karakter olmalı."
            !consent -> "Devam etmek için onay kutusunu işaretle."
            else -> null
        }
        if (error != null) return
        run {
            val r = app.api.post(
                "/api/signup", mapOf("name" to name.trim(), "email" to cleanEmail, "password" to password),
            )
            // The warning is added only when the success response lacks "emailSent".
            if (r.ok) { go(Step.Verify); if (!r.has("emailSent")) notice = "Kod gönderilemedi. Birazdan “Kodu yeniden gönder”de dokun." }
            else error = r.message
        }
    }

    fun verify() = run {
        val r = app.api.post("/api/verify-code", mapOf("email" to cleanEmail, "code" to code))
        when {
            !r.ok -> error = r.message
            // If a password is still held from login or signup, the user is signed in straight
            // away. Otherwise they are sent to Login.
            password.isNotEmpty() -> signIn()
            else -> { go(Step.Login); notice = "E-postan doğrulandı. Şimdi giriş yapabilirsin." }
        }
    }

    fun resend() = run {
        val r = app.api.post("/api/resend-verification", mapOf("email" to cleanEmail))
        if (r.ok) notice = "Yeni kod e-postana gönderildi." else error = r.message
    }

    fun forgotLink() {
        // Non-blank input without '@' gets the teacher message. Blank input or an email address
        // goes to the Forgot screen.
        if (email.isNotBlank() && isUsername) {
            error = null; notice = "Şifreni öğretmenine sor. Şifreni o yenileyebilir."
        } else go(Step.Forgot)
    }

    fun forgot() {
        if (!cleanEmail.matches(EMAIL)) { error = "Geçerli bir e-posta adresi gir."; return }
        run {
            val r = app.api.post("/api/mobile/password/forgot", mapOf("email" to cleanEmail))
            if (r.ok) go(Step.Reset) else error = r.message
        }
    }

    fun reset() {
        // go(Step.Reset) cleared code, so the code here is whatever the user typed on the Reset
        // screen. On success, signIn uses the new password.
        if (password.length < 8) { error = "Şifre en az 8 karakter olmalı."; return }
        run {
            val r = app.api.post(
                "/api/mobile/password/reset", mapOf("email" to cleanEmail, "code" to code, "password" to password),
            )
            if (r.ok) signIn() else error = r.message
        }
    }
}
