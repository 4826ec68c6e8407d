/*
 * Builds the Compose screens of the parent sign-in flow: a welcome page, login, signup, email
 * verification, and requesting and setting a new password. AuthScreen obtains one AuthModel and
 * shows the screen matching its current step. Every screen except Welcome is wrapped in Frame,
 * which draws the back button, the title block and the model's error or notice under the form.
 * Fields write straight into the model's properties, and buttons call the model or the handlers
 * built from it. While the model's busy flag is set, the submit buttons are disabled and their
 * labels change to a progress wording.
 */
package app.obmetro.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Badge
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Mail
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.obmetro.ObmetroApp
import app.obmetro.R

internal val EMAIL = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

/** Veli kimlik akışı: karşılama, giriş, kayıt, e-posta doğrulama ve şifre yenileme adımları. */
@Composable fun AuthScreen(app: ObmetroApp, home: Step = Step.Welcome) {
    // The viewModel initializer runs only when the owner has no AuthModel yet. A later call with a
    // different home is therefore ignored while the existing model lives.
    val m: AuthModel = viewModel { AuthModel(app, home) }
    // On the home step the handler is disabled, so the system back press goes to whatever handles
    // it outside this screen instead of to m.back().
    BackHandler(enabled = m.step != m.home) { m.back() }
    // Each branch renders from the lambda's own step value, not from m.step. This lets the
    // outgoing screen keep drawing its own content while the transition animation runs.
    AnimatedContent(m.step, label = "auth") { step ->
        when (step) {
            Step.Welcome -> Welcome(m)
            Step.Login -> Login(m)
            Step.Signup -> Signup(m)
            Step.Verify -> Verify(m)
            Step.Forgot -> Forgot(m)
            Step.Reset -> Reset(m)
        }
    }
}

/**
 * Landing page with the two entry points: the first button moves the model to Signup, the second
 * to Login.
 */
@Composable private fun Welcome(m: AuthModel) {
    Column(
        Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF42A5F5), deepBlue)))
            .statusBarsPadding().navigationBarsPadding().verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Together with the weighted spacer after the description, this splits the free height so
        // the illustration and text sit between the top and the buttons.
        Spacer(Modifier.weight(1f))
        Box(Modifier.size(190.dp).background(Color.White, CircleShape), contentAlignment = Alignment.Center) {
            Image(painterResource(R.drawable.owl_happy), null, Modifier.size(158.dp))
        }
        Spacer(Modifier.height(22.dp))
        Text("Önce ebeveyn hesabı", color = Color.White, fontSize = 30.sp,
            fontWeight = FontWeight.Black, textAlign = TextAlign.Center, lineHeight = 36.sp)
        Spacer(Modifier.height(8.dp))
        Text(
            "Hesabı siz açın, ardından çocuğunuzun adını ve hayvan dostunu seçin. Sitede ve uygulamada aynı hesap geçerli.",
            color = Color.White.copy(0.92f), fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center, lineHeight = 25.sp
        )
        Spacer(Modifier.weight(1f))
        BigButton("Ebeveyn hesabı oluştur", { m.go(Step.Signup) })
        Spacer(Modifier.height(12.dp))
        Surface(
            onClick = { m.go(Step.Login) },
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(20.dp),
            color = Color.White
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                Icon(Icons.Rounded.Mail, null, tint = trustBlue)
                Spacer(Modifier.width(9.dp))
                Text("E-posta ile giriş yap", fontWeight = FontWeight.Black, color = trustBlue)
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Shared layout for every form step: a gradient header with back button and title, then a rounded
 * card that scrolls its content. The caller's fields come first, and the model's message always
 * follows them.
 */
@Composable private fun Frame(
    m: AuthModel, title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit
) {
    // imePadding on the outer column shrinks the whole layout when the keyboard opens, so the
    // card's scroll area can still reach the fields behind it.
    Column(
        Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF42A5F5), deepBlue)))
            .imePadding(),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The same m.back() that the system back press triggers, so both routes leave the step
            // the same way.
            IconButton(onClick = m::back) { Icon(Icons.Rounded.ArrowBack, null, tint = Color.White) }
            Spacer(Modifier.weight(1f))
            Image(painterResource(R.drawable.owl_happy), null, Modifier.size(64.dp))
        }
        Column(Modifier.padding(horizontal = 24.dp).padding(bottom = 18.dp)) {
            Text(title, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black, lineHeight = 34.sp)
            Spacer(Modifier.height(4.dp))
            Text(subtitle, color = Color.White.copy(0.9f), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp)
        }
        Surface(
            Modifier.fillMaxSize(),
            shape = RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp),
            color = cardBg
        ) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                    .navigationBarsPadding().padding(24.dp),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
            ) {
                content()
                Messages(m)
            }
        }
    }
}

/**
 * Shows at most one message. An error takes precedence over a notice, and when both are null
 * nothing is drawn, not even the spacer.
 */
@Composable private fun Messages(m: AuthModel) {
    (m.error ?: m.notice)?.let { msg ->
        val bad = m.error != null
        Spacer(Modifier.height(14.dp))
        // The local bad flag shadows the package-level bad colour, which is why the colour is
        // referenced by its full name here.
        Text(
            msg,
            Modifier.fillMaxWidth().background(
                if (bad) badBg else goodBg,
                RoundedCornerShape(14.dp)
            ).padding(12.dp),
            color = if (bad) app.obmetro.ui.bad else good, fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Single-line text field used for names, emails and passwords. For secret fields, the visibility
 * toggle is held in remembered state per field instance, so each password field toggles on its
 * own.
 */
@Composable private fun Field(
    value: String, onChange: (String) -> Unit, label: String, icon: ImageVector,
    keyboard: KeyboardType = KeyboardType.Text, secret: Boolean = false
) {
    var shown by remember { mutableStateOf(false) }
    // Masking applies only when the field is secret and not toggled visible. Non-secret fields get
    // no trailing icon at all.
    OutlinedTextField(
        value, onChange,
        Modifier.fillMaxWidth().padding(bottom = 12.dp),
        label = { Text(label) },
        leadingIcon = { Icon(icon, null) },
        visualTransformation = if (secret && !shown) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard, imeAction = ImeAction.Next),
        trailingIcon = if (secret) {
            { IconButton(onClick = { shown = !shown }) {
                Icon(if (shown) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                    if (shown) "Şifreyi gizle" else "Şifreyi göster")
            } }
        } else null,
        singleLine = true,
        shape = RoundedCornerShape(16.dp)
    )
}

/**
 * The login button needs a non-blank identifier and a non-empty password. A password made only of
 * spaces still enables it, while an identifier made only of spaces does not.
 */
@Composable private fun Login(m: AuthModel) {
    Frame(m, "Tekrar hoş geldiniz!", "Ebeveyn, öğretmen ya da öğrenci hesabınla giriş yap.") {
        Field(m.email, { m.email = it }, "E-posta ya da kullanıcı adı", Icons.Rounded.Mail)
        Field(m.password, { m.password = it }, "Şifre", Icons.Rounded.Lock, KeyboardType.Password, true)
        // The click handler is built by AuthForgotLinkFunction from the model rather than written
        // inline.
        TextButton(onClick = AuthForgotLinkFunction(m), modifier = Modifier.align(Alignment.End)) {
            Text("Şifremi unuttum", fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(4.dp))
        BigButton(
            if (m.busy) "Giriş yapılıyor…" else "Giriş yap",
            AuthLoginFunction(m),
            enabled = !m.busy && m.email.isNotBlank() && m.password.isNotEmpty()
        )
        // When the flow was opened with Login as its home, the signup step is not offered. A plain
        // instruction text replaces the button that would switch to Signup.
        if (m.home == Step.Login) {
            Spacer(Modifier.height(16.dp))
            Text(
                "Hesabım yok: okulapp.example/kayit adresinden veli hesabı açın.",
                Modifier.fillMaxWidth(),
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
        } else {
            TextButton(onClick = { m.go(Step.Signup) }, modifier = Modifier.fillMaxWidth()) {
                Text("Hesabım yok")
            }
        }
    }
}

/**
 * The submit button here is gated only on busy. Name, email, password and consent are not checked
 * before AuthSignupFunction's handler runs.
 */
@Composable private fun Signup(m: AuthModel) {
    Frame(m, "Ebeveyn hesabı", "Çocuğunuzun profilini bir sonraki adımda ekleyeceğiz.") {
        Field(m.name, { m.name = it }, "Adınız", Icons.Rounded.Badge)
        Field(m.email, { m.email = it }, "E-posta", Icons.Rounded.Mail, KeyboardType.Email)
        Field(
            m.password,
            { m.password = it },
            "Şifre (en az 8 karakter)",
            Icons.Rounded.Lock,
            KeyboardType.Password,
            true
        )
        // The whole row is the toggle target. The checkbox gets a null callback so a tap toggles
        // consent once, and the row carries the checkbox role for accessibility.
        Row(
            Modifier.fillMaxWidth().toggleable(m.consent, role = Role.Checkbox) { m.consent = it },
            verticalAlignment = Alignment.Top
        ) {
            Checkbox(m.consent, null, Modifier.padding(top = 2.dp, end = 10.dp))
            Text(consentText(), color = ink.copy(0.8f), fontSize = 14.sp, lineHeight = 20.sp)
        }
        Spacer(Modifier.height(16.dp))
        BigButton(if (m.busy) "Hesap oluşturuluyor…" else "Kayıt ol", AuthSignupFunction(m), enabled = !m.busy)
        TextButton(onClick = { m.go(Step.Login) }, modifier = Modifier.fillMaxWidth()) {
            Text("Zaten hesabım var")
        }
    }
}

/**
 * Builds the consent sentence with two tappable spans. LinkAnnotation.Url opens each address
 * through the platform URI handler when tapped.
 */
private fun consentText() = buildAnnotatedString {
    append("18 yaşından büyüğüm ve hesabı ebeveyn olarak açıyorum. ")
    val s = TextLinkStyles(SpanStyle(color = Color(0xFF1E88E5), fontWeight = FontWeight.Bold))
    withLink(LinkAnnotation.Url("https://okulapp.example/kullanim-kosullari", s)) { append("Kullanım Koşulları") }
    append(" ile ")
    withLink(LinkAnnotation.Url("https://okulapp.example/gizlilik", s)) { append("Gizlilik Politikası") }
    append("nı kabul ediyorum.")
}

/**
 * Input is reduced to digits and cut to six characters. For example, pasting "12 34-567" stores
 * "123456".
 */
@Composable private fun CodeField(value: String, onChange: (String) -> Unit) {
    BasicTextField(
        value,
        { onChange(it.filter(Char::isDigit).take(6)) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true,
        // Metin alanı yerine altı haneli kutular çizilir; sıradaki kutu vurgulanır.
        decorationBox = {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The box whose index equals the current length gets the highlight border. With
                // "123", box 3 is marked; with all six digits, no index matches, so no box is
                // marked.
                repeat(6) { i ->
                    Box(
                        Modifier.weight(1f).aspectRatio(0.82f)
                            .background(
                                pastelSky.copy(0.5f),
                                RoundedCornerShape(14.dp)
                            )
                            .border(
                                2.dp,
                                if (i == value.length) trustBlue else ink.copy(0.08f),
                                RoundedCornerShape(14.dp)
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // getOrNull leaves boxes past the entered length empty instead of
                        // throwing.
                        Text(value.getOrNull(i)?.toString().orEmpty(), color = ink, fontSize = 26.sp, fontWeight = FontWeight.Black)
                    }
                }
            }
        }
    )
}

/**
 * Email verification step; the subtitle shows the trimmed email the code was sent to.
 */
@Composable private fun Verify(m: AuthModel) {
    Frame(m, "E-postanı doğrula", "${m.email.trim()} adresine 6 haneli bir kod gönderdik.") {
        // The resend wait starts at 60 and is saveable, so it survives configuration changes. It
        // restarts from 60 when the step is left and entered again, because the state then leaves
        // composition.
        val cooldown = rememberSaveable { mutableIntStateOf(60) }
        // The effect is keyed on the counter's value, so each change cancels the running
        // verifyWaitCountdown and starts a new one with the same state.
        LaunchedEffect(cooldown.intValue) { verifyWaitCountdown(cooldown) }
        // Typing or pasting the sixth digit submits at once via m.verify(), unless a request is
        // already in progress.
        CodeField(m.code) { m.code = it; if (it.length == 6 && !m.busy) m.verify() }
        Spacer(Modifier.height(18.dp))
        BigButton(if (m.busy) "Doğrulanıyor…" else "Doğrula", AuthVerifyFunction(m), enabled = !m.busy && m.code.length == 6)
        // Resetting the counter to 60 changes the effect key above, which restarts the wait. The
        // button stays disabled until the counter reads 0.
        TextButton(
            onClick = { cooldown.intValue = 60; m.resend() },
            modifier = Modifier.fillMaxWidth(),
            enabled = cooldown.intValue == 0 && !m.busy
        ) {
            Text(
                if (cooldown.intValue > 0) "Kodu yeniden gönder (${cooldown.intValue} sn)" else "Kodu yeniden gönder",
                fontWeight = FontWeight.Bold
            )
        }
        Text(
            "Kod gelmediyse spam klasörüne de bak.",
            Modifier.fillMaxWidth(),
            color = ink.copy(0.6f),
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Sends the reset-code request. The button needs a non-blank email, but EMAIL is not checked here.
 */
@Composable private fun Forgot(m: AuthModel) {
    Frame(m, "Şifreni mi unuttun?", "E-postanı yaz, yenileme kodunu gönderelim.") {
        Field(m.email, { m.email = it }, "E-posta", Icons.Rounded.Mail, KeyboardType.Email)
        BigButton(
            if (m.busy) "Gönderiliyor…" else "Kodu gönder",
            AuthForgotFunction(m),
            enabled = !m.busy && m.email.isNotBlank()
        )
    }
}

/**
 * Unlike Verify, a full code does not submit on its own. Saving requires six digits and a
 * non-empty password, and the subtitle says no code arrives when the email has no account.
 */
@Composable private fun Reset(m: AuthModel) {
    Frame(m, "Yeni şifre belirle", "E-postana gelen 6 haneli kodu ve yeni şifreni yaz. Hesap yoksa kod gelmez.") {
        CodeField(m.code) { m.code = it }
        Spacer(Modifier.height(18.dp))
        Field(m.password, { m.password = it }, "Yeni şifre (en az 8 karakter)", Icons.Rounded.Lock, KeyboardType.Password, true)
        BigButton(
            if (m.busy) "Kaydediliyor…" else "Şifreyi kaydet",
            AuthResetFunction(m),
            enabled = !m.busy && m.code.length == 6 && m.password.isNotEmpty()
        )
    }
}
