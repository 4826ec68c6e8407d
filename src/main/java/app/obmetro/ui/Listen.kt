/*
 * Listen decides whether spoken questions are offered for a language and grade, keeps the user's
 * on/off choice in a private SharedPreferences file, and decides when answer choices stay hidden.
 * ListenToggle draws nothing for unsupported pairs. When voice is false it shows a fixed notice;
 * otherwise it shows a switch that starts from the saved choice and writes back every change.
 * ListenPanel keeps no state: its play and reveal taps go straight to the caller's callbacks, and
 * the caller keeps the reveal state that hidden() receives as revealed.
 */
package app.obmetro.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Headphones
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** "Sesli dinle" çekirdeği: hangi dile/sınıfa sesli soru açık + tercih kalıcılığı. */
object Listen {
    /**
     * Language codes must match exactly, so "TR" or "en-US" do not enable listening.
     */
    private val langs = setOf("tr", "en")
    /**
     * Grades are string keys. "ana" and "1" to "4" pass, and any other value, such as "5", turns
     * the feature off.
     */
    private val grades = setOf("ana", "1", "2", "3", "4")

    /**
     * Both checks must pass: ("en", "3") is true, while ("de", "3") and ("tr", "5") are false.
     */
    fun supported(lang: String, grade: String): Boolean = lang in langs && grade in grades

    /**
     * Every read and write goes through one app-private file named "listen", which holds the
     * single boolean key "on".
     */
    private fun prefs(c: Context) = c.getSharedPreferences("listen", Context.MODE_PRIVATE)

    /** Kullanıcının sesli dinle tercihi (varsayılan: KAPALI). */
    fun saved(c: Context): Boolean = prefs(c).getBoolean("on", false)
    /**
     * apply() writes to disk in the background but updates the in-memory copy at once, so a later
     * saved() call already sees the new value.
     */
    fun save(c: Context, on: Boolean) = prefs(c).edit().putBoolean("on", on).apply()

    /**
     * Sesli modda şık gizli mi? Aktif soru yanıtlanmamışsa ve bu soru ('index')
     * henüz açılmamışsa ('revealed') şıklar gizli.
     */
    fun hidden(listen: Boolean, active: Boolean, picked: String?, revealed: Int, index: Int): Boolean =
        listen && active && picked == null && revealed != index
}

/** In-question "Help me listen" card; shown only where Listen supports the language and grade. */
@Composable
fun ListenToggle(lang: String, grade: String, voice: Boolean, t: UiStrings, modifier: Modifier = Modifier) {
    // The early return means unsupported pairs emit no card and read no preference.
    if (!Listen.supported(lang, grade)) return
    val ctx = LocalContext.current
    // Without keys, remember keeps this first stored value while the card stays composed, so it
    // does not pick up changes saved from elsewhere.
    var on by remember { mutableStateOf(Listen.saved(ctx)) }
    Surface(modifier, shape = RoundedCornerShape(20.dp), color = cardBg, shadowElevation = 1.dp) {
        // With voice off, only a muted notice appears and there is no switch, so the saved choice
        // cannot change here.
        if (!voice) {
            Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.Headphones, null, Modifier.size(20.dp), tint = ink.copy(0.75f))
                Spacer(Modifier.width(8.dp))
                Text(t.listenVoiceOff, color = ink.copy(0.75f), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        } else {
            Row(
                Modifier.fillMaxWidth().heightIn(min = 64.dp).padding(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Rounded.Headphones, null, Modifier.size(28.dp), tint = ink)
                Spacer(Modifier.width(12.dp))
                // The weight lets the text take the remaining width, which pushes the switch to
                // the end of the row.
                Column(Modifier.weight(1f)) {
                    Text(t.listenSolve, color = ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                    Text(t.listenHint, color = ink.copy(0.7f), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
                // Updating local state redraws the switch at once, and saving the same value lets
                // the next ListenToggle start from it.
                Switch(checked = on, onCheckedChange = { on = it; Listen.save(ctx, it) })
            }
        }
    }
}

/** Listening panel: a round play button (spinner while loading), a placeholder
 *  line, and a pill button that reveals the question text. */
@Composable
fun ListenPanel(loading: Boolean, onPlay: () -> Unit, onReveal: () -> Unit, t: UiStrings) {
    Column(
        Modifier.fillMaxWidth().padding(bottom = 14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // onClick is not tied to loading, so a tap while loading still calls onPlay. The content
        // description comes from t.listenAgain.
        Surface(onClick = onPlay, shape = CircleShape,
            color = trustBlue, modifier = Modifier.size(96.dp).semantics { contentDescription = t.listenAgain }) {
            Box(contentAlignment = Alignment.Center) {
                // The spinner replaces the speaker icon inside the same 96 dp circle, so the
                // layout keeps its size.
                if (loading) CircularProgressIndicator(Modifier.size(44.dp), color = Color.White, strokeWidth = 4.dp)
                else Icon(Icons.AutoMirrored.Rounded.VolumeUp, null, Modifier.size(48.dp), tint = Color.White)
            }
        }
        Text(t.listenPlaceholder, color = ink, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
        // The reveal pill only calls onReveal. Its minimum height of 48 dp keeps it easy to tap.
        Surface(onClick = onReveal, shape = CircleShape,
            color = pastelSky.copy(0.6f), modifier = Modifier.heightIn(min = 48.dp)) {
            Row(Modifier.padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.Visibility, null, Modifier.size(18.dp), tint = ink.copy(0.7f))
                Spacer(Modifier.width(6.dp)); Text(t.showText, color = ink.copy(0.75f), fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}
