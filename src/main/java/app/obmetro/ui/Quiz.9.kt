package app.obmetro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obmetro.domain.Question
import app.obmetro.domain.isImageShow
import app.obmetro.domain.readableShow

@Composable
private fun QuestionShow(show: String?) {
    // A null show renders nothing. Image shows skip the text box entirely.
    show ?: return
    if (isImageShow(show)) {
        QuestionImage(show)
        return
    }
    val reading = readableShow(show)
    // Text that is not reading text and fits on one line is drawn large, in 30sp with 38sp line
    // height.
    val long = !reading && !show.contains('\n')
    Box(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 14.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(if (reading) PastelCream else PastelSky.copy(alpha = 0.6f))
            .padding(14.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            show,
            color = Ink,
            fontSize = if (long) 30.sp else 16.sp,
            fontWeight = if (reading) FontWeight.Normal else FontWeight.ExtraBold,
            textAlign = if (reading) TextAlign.Start else TextAlign.Center,
            lineHeight = if (long) 38.sp else 25.sp
        )
    }
}

@Composable
private fun Choices(q: Question, picked: String, t: UiStrings, onPick: (String) -> Unit) {
    val longChoices = q.choices.any { it.length > 18 }
    // If any choice is longer than 18 characters, every choice gets its own row in 16sp. Otherwise
    // choices are paired in 21sp.
    val rows = if (longChoices) q.choices.chunked(1) else q.choices.chunked(2)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        for (row in rows) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                for (c in row) {
                    Choice(
                        c, c == q.answer, picked, t, onPick,
                        Modifier.weight(1f),
                        if (longChoices) 16 else 21
                    )
                }
                // In two-column mode, a lone last choice gets an equal-weight spacer so it keeps
                // half the width. For example, 3 choices give rows [a, b] and [c], and c stays as
                // wide as a.
                if (row.size == 1 && !longChoices) Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun Choice(
    text: String, isAnswer: Boolean, picked: String, t: UiStrings,
    onPick: (String) -> Unit, modifier: Modifier, size: Int
) {
    // An empty picked means unanswered. Any other value reveals the answer and disables clicks, so
    // only one pick is taken.
    val revealed = picked.isNotEmpty()
    val selected = text == picked
    // Only a picked value starting with "ok" keeps the given green accent. Any other non-empty
    // value uses PastelMint for the answer's fill, edge and tag.
    val accent = { c: Color -> if (picked.startsWith("ok")) c else PastelMint }
    val fill = when {
        !revealed -> Cream
        isAnswer -> accent(StickyGreen)
        selected -> PastelRose
        else -> Cream.copy(alpha = 0.55f)
    }
    val edge = when {
        !revealed -> Ink.copy(alpha = 0.22f)
        isAnswer -> accent(DarkGreen)
        selected -> PastelGold
        else -> Ink.copy(alpha = 0.12f)
    }
    val sub = if (isAnswer) accent(DarkGreen) else PastelGold

    Box(
        modifier
            .clip(RoundedCornerShape(20.dp))
            .background(Brush.verticalGradient(listOf(fill, fill.copy(alpha = 0.82f))))
            .border(2.dp, edge, RoundedCornerShape(20.dp))
            .clickable(enabled = !revealed) { onPick(text) }
            .padding(horizontal = 12.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text,
                color = Ink,
                fontSize = size.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
                lineHeight = (size + 3).sp
            )
            if (revealed && isAnswer) RowHintLabel(t.correctTag, sub)
            // A wrong pick is tagged as the user's choice, next to the tagged answer.
            if (revealed && selected && !isAnswer) RowHintLabel(t.yourPick, sub)
        }
    }
}

@Composable
private fun RowHintLabel(text: String, color: Color) =
    Text(" $text", color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold)
