package app.obmetro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import app.obmetro.ObmetroApp
import app.obmetro.domain.PreShape
import app.obmetro.domain.ShapeRound
import app.obmetro.domain.Speech
import app.obmetro.domain.shapeRound
import kotlinx.coroutines.launch

@Composable
private fun ShapeRoundView(app: ObmetroApp, owner: Any, n: Int, onComplete: (Int) -> Unit) {
    // Keyless remember builds the round once for this composition, so a later change to n does not
    // build a new round.
    val r = remember { shapeRound(gameRng, app.games.preschool, n) }
    val scope = rememberCoroutineScope()
    var placed by remember { mutableStateOf(listOf<String>()) }
    var selected by remember { mutableStateOf<String?>(null) }
    var wrong by remember { mutableStateOf<String?>(null) }
    var mistakes by remember { mutableIntStateOf(0) }
    SayOnOpen(app, owner, "Şekilleri yerlerine sürükle!")
    // Seçili parçayı yuvaya yerleştirir; eşleşmezse hata sayılır.
    val place: (String, String) -> Unit = remember(app, r, owner, onComplete, scope) {
        { given, target ->
            if (given == target) {
                placed = placed + given
                selected = null
                // The round is complete once every slot holds its piece. With 3 picked shapes,
                // onComplete runs after the third correct placement and gets the mistakes counted
                // so far.
                if (placed.size == r.picked.size) {
                    // Running onComplete in a coroutine lets it start after this click handler
                    // returns.
                    scope.launch { onComplete(mistakes) }
                }
            } else {
                // A wrong slot keeps the piece selected so the child can try another slot. It also
                // marks the piece so its border turns to the error color.
                mistakes++
                wrong = given
            }
        }
    }
    val speakPrompt = remember(app, owner) { { app.speaker.readAloud(listOf(Speech("Şekilleri yerlerine sürükle!")), owner); Unit } }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        PromptBar("Şekilleri yerine koy!", speakPrompt)
        // Yerleştirme alanı: tam şekilli yuvalar.
        Row(
            Modifier.padding(bottom = 22.dp).fillMaxWidth().background(cardBg, RoundedCornerShape(28.dp)).padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // A slot reacts only while a piece is selected. A match is decided by comparing shape
            // ids.
            r.picked.forEach { sh ->
                Surface(
                    onClick = { selected?.let { place(it, sh.id) } },
                    modifier = Modifier.weight(1f).aspectRatio(1f)
                        .semantics { contentDescription = "${sh.name} yuvası" },
                    shape = RoundedCornerShape(18.dp),
                    color = pastelCream,
                ) {
                    Box(contentAlignment = Alignment.Center) { ShapeIcon(sh.id, sh.color, outline = !placed.contains(sh.id), size = 64.dp) }
                }
            }
        }
        // Parçalar — yan yana aynı kare; yerleşenlerin yerinde şeffaf yer tutucu (kayma yok).
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            r.pieces.forEach { sh ->
                if (placed.contains(sh.id)) {
                    // The spacer takes the same weight and square ratio as a piece, so the
                    // remaining pieces do not shift when one is placed.
                    Spacer(Modifier.weight(1f).aspectRatio(1f))
                } else {
                    // The border is 4dp only while selected. A piece that is wrong but not
                    // selected has a zero-width border and shows no error color.
                    val isSel = selected == sh.id
                    val isWrong = wrong == sh.id
                    Surface(
                        onClick = { selected = sh.id },
                        modifier = Modifier.weight(1f).aspectRatio(1f)
                            .border(if (isSel) 4.dp else 0.dp, if (isWrong) bad else energyOrange, RoundedCornerShape(18.dp))
                            .semantics { contentDescription = "${sh.name} parçası" },
                        shape = RoundedCornerShape(18.dp),
                        color = cardBg,
                        shadowElevation = 4.dp,
                    ) { Box(contentAlignment = Alignment.Center) { ShapeIcon(sh.id, sh.color, outline = false, size = 64.dp) } }
                }
            }
        }
        Text(
            "Şekle dokun, sonra yuvasına dokun.",
            modifier = Modifier.padding(top = 14.dp),
            color = ink.copy(0.5f), fontSize = 14.sp, textAlign = TextAlign.Center,
        )
    }
}
