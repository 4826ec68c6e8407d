/*
 * Shows a flag link under a quiz question that opens a report form with a list of reasons and an
 * optional note, then passes the report to the view model and shows how delivery went. The phase,
 * picked reason and note are all keyed on the question, so moving to another question resets them.
 * Opening the form also calls vm.hold(), and the view model's holding flow decides whether a
 * manual next button appears under a correct answer. The send callback maps each Delivery outcome
 * to one of three closing phases.
 */
package app.obmetro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obmetro.data.Delivery
import app.obmetro.data.REPORT_REASONS
import app.obmetro.data.questionId
import app.obmetro.data.reportedThisSession
import app.obmetro.domain.Question

/** Soruyu bildirme bağlantısı ve formu; doğru cevapta bekleniyorsa ilerleme düğmesi. */
@Composable
fun ReportQuestion(
    vm: QuizViewModel,
    q: Question,
    correct: Boolean,
    t: UiStrings,
) {
    // Bu oturumda zaten bildirilmiş soru doğrudan teşekkür hâlinde açılır.
    var phase by remember(q) {
        mutableStateOf(if (questionId(q) in reportedThisSession) Phase.Sent else Phase.Idle)
    }
    // A null reason means nothing is picked yet, and the send button stays disabled until one is.
    var reason by remember(q) { mutableStateOf<String?>(null) }
    var note by remember(q) { mutableStateOf("") }
    // Collected as Compose state so the manual next button appears or disappears as soon as the
    // view model starts or stops holding.
    val holding by vm.holding.collectAsState()
    // Half-transparent ink shared by the cancel button and the three closing messages.
    val quiet = ink.copy(alpha = 0.5f)
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Sent, Queued and Failed are end states: no control here leads out of them, so only a new
        // q brings the link back.
        when (phase) {
            Phase.Idle -> {
                // Tapping the link both opens the form and asks the view model to hold, so the
                // quiz stays on this question while the user fills in the form.
                Surface(
                    onClick = {
                        phase = Phase.Open
                        vm.hold()
                    },
                    modifier = Modifier.heightIn(min = 44.dp),
                    shape = RoundedCornerShape(50),
                    color = Color.Transparent,
                ) {
                    Row(
                        Modifier.padding(horizontal = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "⚑ " + t.reportLink,
                            color = ink.copy(alpha = 0.45f),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
            // Sending keeps the form on screen but disables both buttons, so a second tap cannot
            // send the same report twice while the first is pending.
            Phase.Open, Phase.Sending -> Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(sunnyYellow.copy(alpha = 0.15f))
                    .padding(14.dp),
            ) {
                Text(t.reportTitle, color = ink, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.height(8.dp))
                // The stored reason is the REPORT_REASONS entry, while the label comes from
                // t.reportReasons at the same index. The two lists must match in order, and
                // t.reportReasons needs at least as many entries or indexing throws.
                REPORT_REASONS.forEachIndexed { i, r ->
                    val picked = reason == r
                    Surface(
                        onClick = { reason = r },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 44.dp)
                            .padding(vertical = 2.dp),
                        shape = RoundedCornerShape(12.dp),
                        color = if (picked) trustBlue else cardBg,
                    ) {
                        Row(
                            Modifier.padding(horizontal = 14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                t.reportReasons[i],
                                color = if (picked) Color.White else ink,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Each edit is cut to 200 characters: pasting 250 keeps the first 200.
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it.take(200) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    placeholder = { Text(t.reportNote) },
                )
                Spacer(Modifier.height(10.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Cancel only returns to Idle and does not clear the chosen reason or note, so
                    // reopening for the same question shows them again; it is enabled only while
                    // Open.
                    BigButton(t.reportCancel, { phase = Phase.Idle }, Modifier.weight(1f), quiet, phase == Phase.Open)
                    BigButton(
                        if (phase == Phase.Sending) t.reportSending else t.reportSend,
                        {
                            // The null check also guards the click in case it arrives without a
                            // reason, and then nothing happens.
                            reason?.let { r ->
                                phase = Phase.Sending
                                // The outcome callback runs after the send finishes and replaces
                                // Sending with a closing phase.
                                vm.report(q, r, note) { outcome ->
                                    // Gönderim sonucu ekrandaki hâle çevrilir.
                                    phase = when (outcome) {
                                        Delivery.OK -> Phase.Sent
                                        // RETRY shows a queued message instead of an error,
                                        // telling the user the report is still pending.
                                        Delivery.RETRY -> Phase.Queued
                                        Delivery.DROP -> Phase.Failed
                                    }
                                }
                            }
                        },
                        Modifier.weight(1f),
                        enabled = reason != null && phase == Phase.Open,
                    )
                }
            }
            Phase.Sent -> Text(
                t.reportThanks, color = quiet, fontSize = 13.sp,
                fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
            )
            Phase.Queued -> Text(
                t.reportQueued, color = quiet, fontSize = 13.sp,
                fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
            )
            Phase.Failed -> Text(
                t.reportFailed, color = quiet, fontSize = 13.sp,
                fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
            )
        }
        // Doğru cevapta ilerleme bekletiliyorsa elle geçiş düğmesi.
        if (correct && holding) {
            Spacer(Modifier.height(12.dp))
            // Passing vm::advance lets the user move on by hand while the view model is holding.
            BigButton(t.next, vm::advance, color = trustBlue)
        }
    }
}
