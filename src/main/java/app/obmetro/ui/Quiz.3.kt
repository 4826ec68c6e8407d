package app.obmetro.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.obmetro.ObmetroApp
import app.obmetro.data.getLang
import app.obmetro.data.timeUp

// Placement screen: shows the time-up view when the clock has run out, the placement quiz
// while no result exists, and the placement result with the button back to the units.
@Composable
fun PlacementScreen(app: ObmetroApp, gradeId: String, subjectId: String, onBack: () -> Unit) {
    // Looked up only on first composition. first throws if the grade or subject id is not in the
    // catalog.
    val subject = remember {
        app.catalog.grades.first { g -> g.id == gradeId }
            .subjects.first { s -> s.id == subjectId }
    }
    // Read once from the current progress value and never re-checked, so a clock that runs out
    // while the quiz is open does not switch to this view. Returning here also means no view model
    // is created.
    val timeUp = remember { timeUp(app.progress.state.value) }
    if (timeUp) { TimeUp(onBack); return }

    // The key holds both ids, so each grade and subject pair gets its own view model. The
    // initializer runs only when none exists under that key.
    val vm = viewModel<PlacementViewModel>(
        key = "placement/$gradeId/$subjectId",
        initializer = { PlacementViewModel(app, gradeId, subject) },
    )
    val step by vm.step.collectAsStateWithLifecycle()
    val result by vm.result.collectAsStateWithLifecycle()
    // Collected as state, so a language change recomposes the labels.
    val t = uiStrings(getLang(app.progress.state.collectAsStateWithLifecycle().value))

    if (result != null) {
        Column(Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 16.dp)) {
            BackHeader("${t.placementTitle} · ${subject.title}", onBack)
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                IconBadge(Look(Icons.Rounded.EmojiEvents, sunnyYellow, energyOrange, null), 96.dp)
                Spacer(Modifier.height(16.dp))
                Text(t.placementDone, color = ink, fontSize = 25.sp,
                    fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
                Spacer(Modifier.height(6.dp))
                // result is a delegated state property, so the null check above cannot smart-cast
                // it.
                Text(result!!, color = accent, fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
                Spacer(Modifier.height(22.dp))
                BigButton(t.toUnits, onBack, color = trustBlue)
            }
        }
        return
    }

    QuizFrame(
        app, vm,
        "${t.placementTitle} · ${subject.title} · ${t.step} $step",
        onBack = onBack,
        body = { placementContent(vm, step) },
        result = { r ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                IconBadge(Look(Icons.Rounded.EmojiEvents, sunnyYellow, energyOrange, null), 96.dp)
                Spacer(Modifier.height(14.dp))
                Text(t.placementDone, color = ink, fontSize = 24.sp,
                    fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
                Spacer(Modifier.height(6.dp))
                Text(r, color = accent, fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
            }
        },
    )
}
