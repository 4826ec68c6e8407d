package app.obmetro.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obmetro.ObmetroApp

// Restarts the placement effect whenever the current step changes.
@Composable
private fun PlacementEffect(vm: PlacementViewModel, stepState: State<Int>) {
    val step by stepState
    // Keying on step cancels the running awaitPlacement coroutine and starts a new one whenever
    // step changes; leaving composition cancels it too.
    LaunchedEffect(step) { awaitPlacement(vm) }
}

// Measures how long the composable stays on screen and reports it when it leaves.
@Composable
fun StudyClock(app: ObmetroApp) {
    // The Unit key runs this once per entry into composition, so recomposition never resets the
    // start time.
    DisposableEffect(Unit) {
        val began = System.currentTimeMillis()
        // began is captured here, so the reported span runs from entering to leaving composition.
        onDispose { stopStudyClock(began, app) }
    }
}

/**
 * Full-screen message shown once the daily time is used up; onBack is its only action.
 */
@Composable
fun TimeUp(onBack: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally
    ) {
        IconBadge(Look(Icons.Rounded.Bedtime, Color(0xFF5C6BC0), DeepBlue, null), 96.dp)
        Spacer(Modifier.height(18.dp))
        Text("Bugünlük bu kadar!", color = Ink, fontSize = 26.sp,
            fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text("Günlük süren doldu. Yarın yeni sorularla görüşürüz.", color = Ink.copy(alpha = .7f),
            fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(22.dp))
        BigButton("Geri dön", onBack, bg = TrustBlue)
    }
}
