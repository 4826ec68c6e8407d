/*
 * Draws one topic row with a numbered badge, the topic title, a rounded progress bar, a
 * "passed/total test" caption and a trailing arrow. The scores feed only the badge's done check
 * through topicDone. The caller supplies the passed count, which drives both the bar and the
 * caption. Both divide or compare that count against testsOf(topic).
 */
package app.obmetro.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obmetro.domain.Unit
import app.obmetro.domain.testsOf
import app.obmetro.domain.topicDone

internal class TopicRowContent(
    private val index: Int,
    private val topic: Unit,
    private val scores: List<Int>,
    private val look: Look,
    private val passed: Int,
) : @Composable () -> kotlin.Unit {
    @Composable
    override fun invoke() {
        // heightIn comes before padding, so the 76 dp minimum includes the 14 dp padding on each
        // side, and long titles can still make the row taller.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 76.dp)
                    .padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Numbered(index, topicDone(topic, scores), look)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the column all the width left after the badge, the spacer and the
            // arrow, which keeps the arrow at the row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = topic.title,
                    color = ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.ExtraBold,
                    lineHeight = 21.sp,
                )
                Spacer(Modifier.height(5.dp))
                // The fraction is remembered per passed and topic, so the bar's progress lambda
                // stays the same object until either changes. For example, 3 passed of 4 tests
                // gives 0.75.
                val fraction = remember(passed, topic) { PassedFraction(passed, topic) }
                LinearProgressIndicator(
                    progress = fraction,
                    modifier = Modifier.fillMaxWidth().height(6.dp),
                    color = look.to,
                    trackColor = ink.copy(alpha = 0.08f),
                    strokeCap = StrokeCap.Round,
                    drawStopIndicator = NoStopIndicator,
                )
                Spacer(Modifier.height(4.dp))
                // For example, 3 passed of 10 tests reads "3/10 test". The word stays singular
                // whatever the count.
                Text(
                    text = "" + passed + "/" + testsOf(topic) + " test",
                    color = ink.copy(alpha = 0.62f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // With a null contentDescription, accessibility services treat the arrow as
            // decorative.
            Icon(
                imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                contentDescription = null,
                tint = ink.copy(alpha = 0.35f),
            )
        }
    }
}
