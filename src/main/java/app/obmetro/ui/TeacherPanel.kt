/*
 * Shows a teacher-only screen that asks the backend for a web-session URL and renders it in an
 * embedded WebView limited to the panel hosts. The screen leaves at once unless the session
 * account or the loaded profile has role "teacher". Otherwise an effect keyed on attempt posts to
 * the web-session endpoint and moves PanelState from Loading to Ready or Failed. Ready hands the
 * URL to Panel, whose WebView reports page start, finish and main-frame errors back into the
 * screen's loading and pageError flags. Each retry bumps attempt to rerun the request, and leaving
 * clears cookies and web storage.
 */
package app.obmetro.ui

import android.graphics.Bitmap
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.foundation.layout.Spacer
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.obmetro.ObmetroApp

import kotlinx.serialization.json.JsonPrimitive

import java.net.URI
import java.util.Locale

/** The panel screen's phases: waiting for the web session, failed with a message, or ready to load [Ready.url]. */
private sealed interface PanelState {
    data object Loading : PanelState
    data class Failed(val message: String) : PanelState
    data class Ready(val url: String) : PanelState
}

private val PANEL_HOSTS = setOf("obmetro.app", "ogretmen.obmetro.app")

// Only plain HTTPS on the default port to one of the panel hosts, without user info.
fun allowedNavigation(url: String?): Boolean {
    // A null url returns false before parsing, and a string URI cannot parse throws and is treated
    // as not allowed too.
    val uri = try {
        URI(url ?: return false)
    } catch (_: Exception) {
        return false
    }
    return uri.scheme.equals("https", true) &&
        uri.userInfo == null &&
        (uri.port == -1 || uri.port == 443) &&
        uri.host?.lowercase(Locale.ROOT) in PANEL_HOSTS
}

@Composable
fun TeacherPanelScreen(app: ObmetroApp, onBack: () -> Unit) {
    val session by app.session.state.collectAsStateWithLifecycle()
    val me by app.me.collectAsStateWithLifecycle()
    val acc = session?.account
    // Either role source is enough to enter.
    val allowed = acc?.role == "teacher" || me?.role == "teacher"
    if (acc == null || !allowed) {
        // Leaving runs from an effect rather than during composition, and the return skips all
        // panel state and effects.
        LaunchedEffect(Unit) { onBack() }
        return
    }

    // Incrementing this is the only way to rerun the session request below.
    var attempt by remember { mutableIntStateOf(0) }
    var state by remember { mutableStateOf<PanelState>(PanelState.Loading) }
    var web by remember { mutableStateOf<WebView?>(null) }
    // Tracks the WebView's page progress, separately from state, which tracks the session request.
    var loading by remember { mutableStateOf(true) }
    var pageError by remember { mutableStateOf(false) }

    // Runs on entry and again after each retry, resetting progress and error flags before the
    // request.
    LaunchedEffect(attempt) {
        state = PanelState.Loading
        loading = true
        pageError = false
        val result = app.api.post(
            "/api/mobile/web-session",
            mapOf("next" to "/ogretmen"),
            acc.token,
        )
        // Yields null when "url" is missing or is not a JSON primitive.
        val url = (result.body["url"] as? JsonPrimitive)?.content
        // A successful response with an absent or disallowed URL gets a local message, while a
        // failed response shows result.message.
        state = if (!result.ok || url == null || !allowedNavigation(url)) {
            if (result.ok) PanelState.Failed("Panel adresi geçersiz geldi. Tekrar dene.")
            else PanelState.Failed(result.message)
        } else {
            PanelState.Ready(url)
        }
    }

    // Wipe the web session when leaving the panel.
    DisposableEffect(Unit) {
        onDispose {
            // Any exception while clearing is swallowed, so disposal cannot crash the screen.
            runCatching {
                CookieManager.getInstance().removeAllCookies(null)
                CookieManager.getInstance().flush()
                WebStorage.getInstance().deleteAllData()
            }
        }
    }

    BackHandler {
        // Back first walks the WebView history, and leaves the screen only when there is no
        // history or no view yet.
        val view = web
        if (view?.canGoBack() == true) view.goBack() else onBack()
    }

    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(horizontal = 8.dp),
    ) {
        BackHeader("Öğretmen paneli", onBack)
        // This bar shows page loads only after the URL is ready, since Loading has its own
        // spinner.
        if (loading && state is PanelState.Ready) LinearProgressIndicator(Modifier.fillMaxWidth())
        when (val current = state) {
            is PanelState.Loading -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator() }
            is PanelState.Failed -> Retry(current.message) { attempt += 1 }
            is PanelState.Ready -> if (pageError) {
                // Retrying requests a fresh session URL rather than reloading the old one.
                Retry("Panel açılamadı. İnternet bağlantını kontrol et.") { attempt += 1 }
            } else {
                Panel(
                    url = current.url,
                    onWeb = { web = it },
                    onLoading = { loading = it },
                    onError = { pageError = true },
                )
            }
        }
    }
}

@Composable
private fun Retry(message: String, onRetry: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            message,
            color = ink.copy(0.75f),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            lineHeight = 23.sp,
        )
        Spacer(Modifier.height(16.dp))
        BigButton("Yeniden dene", onRetry, color = trustBlue)
    }
}

@Composable
private fun Panel(
    url: String,
    onWeb: (WebView?) -> Unit,
    onLoading: (Boolean) -> Unit,
    onError: () -> Unit,
) {
    // With no update block, the page loads only when the view is created, so a retry after
    // pageError builds a new WebView.
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.allowFileAccessFromFileURLs = false
                settings.allowUniversalAccessFromFileURLs = false
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                settings.setSupportMultipleWindows(false)
                settings.javaScriptCanOpenWindowsAutomatically = false
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
                webViewClient = object : WebViewClient() {
                    // Returning true blocks the navigation, so links to other hosts or schemes do
                    // nothing. The initial loadUrl was already checked before Ready.
                    override fun shouldOverrideUrlLoading(
                        view: WebView,
                        request: WebResourceRequest,
                    ) = !allowedNavigation(request.url.toString())

                    override fun onPageStarted(view: WebView, url: String?, icon: Bitmap?) =
                        onLoading(true)

                    override fun onPageFinished(view: WebView, url: String?) = onLoading(false)

                    override fun onReceivedError(
                        view: WebView,
                        request: WebResourceRequest,
                        error: WebResourceError,
                    ) {
                        // Subresource failures such as images or scripts are ignored, and only a
                        // failed main document switches to the retry view.
                        if (request.isForMainFrame) onError()
                    }
                }
                // Publishing the view lets BackHandler use its history, and onRelease clears it
                // before destroy so back never reaches a destroyed view.
                onWeb(this)
                loadUrl(url)
            }
        },
        modifier = Modifier.fillMaxSize(),
        onRelease = {
            onWeb(null)
            it.destroy()
        },
    )
}
