// Stand-in for ObmeTro's own server (tests and local runs only). This file: accounts on learn.example:
// sign-up, e-mail codes (written to the log instead of mailed), sign-in, password reset, profile,
// parent check and deletion. New accounts are neither premium nor teachers.
package app.obmetro.stub

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
private const val TOO_MANY = "Çok fazla deneme yaptın. Biraz sonra tekrar dene."

/** The account behind the request's bearer token, else 401. */
internal fun StubServer.account(r: Req): Account =
    r.bearer?.let { s.tokens[it] }?.let { s.accounts[it] } ?: fail(401, "Oturumun sona erdi. Yeniden giriş yap.")

private fun Req.email() = str("email").trim().lowercase()

/** Wrong password → 403 (the token itself is fine); too many wrong tries → 429. */
private fun StubServer.checkPassword(a: Account, password: String, key: String) {
    if (s.limited(key)) fail(429, TOO_MANY)
    if (!passwordMatches(password, a.pw)) { s.tried(key); fail(403, "Şifre hatalı.") }
    s.tries.remove(key)
}

private fun StubServer.sendCode(email: String, purpose: String) {
    if (s.limited("mail:$email")) fail(429, TOO_MANY)
    s.tried("mail:$email")
    s.mailCode(email, purpose)
}

internal fun accountRoutes() = listOf(
    Route(Host.API, "POST", "/api/signup") { r ->
        val email = r.email()
        val password = r.str("password")
        if (!EMAIL.matches(email)) fail(400, "Geçerli bir e-posta adresi gir.")
        if (password.length < 8) fail(400, "Şifre en az 8 karakter olmalı.")
        val name = r.str("name").trim().ifEmpty { email.substringBefore('@') }
        val old = s.find(email)
        when {
            old == null -> s.newAccount(email, null, name, password, false, "parent")
            old.verified -> fail(409, "Bu e-posta ile zaten bir hesap var. Giriş yap.")
            // Signing up again before verifying replaces the unverified details.
            else -> { old.name = name; old.pw = hash(password) }
        }
        sendCode(email, "verify")
        reply(buildJsonObject { put("ok", true); put("emailSent", true) })
    },
    Route(Host.API, "POST", "/api/verify-code") { r ->
        val email = r.email()
        if (s.limited("verify:$email")) fail(429, TOO_MANY)
        val a = s.find(email) ?: fail(404, "Bu e-postayla bir hesap yok.")
        if (!a.verified) {
            if (!s.takeCode(email, "verify", r.str("code"))) { s.tried("verify:$email"); fail(400, "Kod hatalı ya da süresi dolmuş.") }
            a.verified = true
            s.tries.remove("verify:$email")
        }
        ok()
    },
    Route(Host.API, "POST", "/api/resend-verification") { r ->
        val email = r.email()
        val a = s.find(email) ?: fail(404, "Bu e-postayla bir hesap yok.")
        if (a.verified) fail(400, "E-postan zaten doğrulanmış. Giriş yapabilirsin.")
        sendCode(email, "verify")
        reply(buildJsonObject { put("ok", true); put("emailSent", true) })
    },
    Route(Host.API, "POST", "/api/mobile/login") { r ->
        // "email" carries whatever the user typed: an e-mail address or a username.
        val who = r.email()
        val key = "login:$who"
        if (s.limited(key)) fail(429, TOO_MANY)
        val a = s.find(who)
        if (a == null || !passwordMatches(r.str("password"), a.pw)) {
            s.tried(key)
            fail(401, "E-posta, kullanıcı adı veya şifre hatalı.")
        }
        if (!a.verified) fail(403, "E-posta adresin doğrulanmamış.")
        s.tries.remove(key)
        reply(buildJsonObject { put("token", s.newToken(a)); put("user", s.userJson(a)) })
    },
    Route(Host.API, "POST", "/api/mobile/password/forgot") { r ->
        val email = r.email()
        if (!EMAIL.matches(email)) fail(400, "Geçerli bir e-posta adresi gir.")
        // The same answer whether or not the address has an account; only a real one gets a code.
        if (s.find(email) != null) sendCode(email, "reset") else StubServer.log("password reset for unknown $email: no mail")
        ok()
    },
    Route(Host.API, "POST", "/api/mobile/password/reset") { r ->
        val email = r.email()
        val password = r.str("password")
        if (s.limited("reset:$email")) fail(429, TOO_MANY)
        if (password.length < 8) fail(400, "Şifre en az 8 karakter olmalı.")
        val a = s.find(email)
        if (a == null || !s.takeCode(email, "reset", r.str("code"))) { s.tried("reset:$email"); fail(400, "Kod hatalı ya da süresi dolmuş.") }
        a.pw = hash(password)
        a.verified = true // the code proved the mailbox
        s.tokens.values.removeAll { it == a.id }
        s.tries.remove("reset:$email"); s.tries.remove("login:$email")
        ok()
    },
    Route(Host.API, "GET", "/api/mobile/me") { r -> reply(buildJsonObject { put("user", s.userJson(account(r))) }) },
    Route(Host.API, "POST", "/api/parent-verify") { r ->
        val a = account(r)
        checkPassword(a, r.str("password"), "parent:${a.id}")
        ok()
    },
    Route(Host.API, "POST", "/api/mobile/delete") { r ->
        val a = account(r)
        checkPassword(a, r.str("password"), "delete:${a.id}")
        s.deleteAccount(a)
        ok()
    },
)
