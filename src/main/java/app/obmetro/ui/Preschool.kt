package app.obmetro.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Pets
import androidx.compose.material.icons.rounded.Style
import androidx.compose.material.icons.rounded.Tag
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.obmetro.ObmetroApp
import app.obmetro.data.getDisabled
import app.obmetro.data.timeUp

private val PRE_TILES = listOf(
    PreTile("renk", Icons.Rounded.Palette, "Renkler", Color(0xFFFFCDD2)),
    PreTile("sekil", Icons.Rounded.Category, "Şekiller", Color(0xFFBBDEFB)),
    PreTile("hayvan", Icons.Rounded.Pets, "Hayvan Sesleri", Color(0xFFC8E6C9)),
    PreTile("sayi", Icons.Rounded.Tag, "Sayılar", Color(0xFFFFF59D)),
    PreTile("hafiza", Icons.Rounded.Style, "Hafıza", Color(0xFFE1BEE7)),
)

@Composable
fun PreschoolScreen(app: ObmetroApp, onBack: () -> Unit) {
    val progress by app.progress.state.collectAsStateWithLifecycle()
    var game by rememberSaveable { mutableStateOf<String?>(null) }
    var run by rememberSaveable { mutableIntStateOf(0) }
    // A fresh object per screen instance, used only as an identity so speech started here can be
    // released as a group.
    val voice = remember { Any() }
    // Releases whatever was spoken under this screen's token when the screen leaves composition.
    DisposableEffect(voice) { onDispose { app.speaker.release(voice) } }
    // Enabled only inside a game, so back first returns to the tile grid; otherwise the system
    // back goes through.
    BackHandler(enabled = game != null) { game = null }
    if ("preschool-puzzles" in getDisabled(progress)) {
        ClosedModule(onBack)
        return
    }
    // Checked only while no game is open, so a running game is not cut off when time runs out.
    if (game == null && progress.timeUp()) {
        TimeUp(onBack)
        return
    }
    // Reached only after both early returns pass, so it runs only while the screen is shown.
    GameClock(app, "preschool-puzzles")
    Column(Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 16.dp)) {
        BackHeader("Okul Öncesi Bulmacalar") { if (game != null) game = null else onBack() }
        // Local copy lets the nullable delegated state smart-cast to String.
        val current = game
        if (current == null) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text(
                    "Bir oyun seç! Baykuş sana ne yapacağını söyleyecek.",
                    Modifier.fillMaxWidth(),
                    ink.copy(alpha = 0.65f),
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center,
                )
                for (pair in PRE_TILES.chunked(2)) Row(
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (t in pair) Surface(
                        onClick = {
                            app.speaker.say(t.label, voice)
                            run += 1
                            game = t.id
                        },
                        modifier = Modifier.weight(1f).aspectRatio(1f),
                        shape = RoundedCornerShape(28.dp),
                        color = t.color,
                        shadowElevation = 1.dp,
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                            Icon(t.icon, null, Modifier.size(72.dp), tint = Color(0xFF1B4F9C))
                            Text(t.label, color = Color(0xFF1B2A3A), fontWeight = FontWeight.Black, fontSize = 17.sp)
                        }
                    }
                    // With five tiles the last row holds one, and the spacer keeps it at half
                    // width instead of stretching.
                    if (pair.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        } else Rounds(
            app,
            game = current,
            key = run,
            onExit = { game = null },
            onAgain = if (progress.timeUp()) null else ({ run += 1 }),
        )
    }
}
