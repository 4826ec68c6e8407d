/*
 * Draws one clickable test card in a lazy list. It reads the score at the item's index and turns
 * it into stars, measured against that test's size. It then wraps the card content in a rounded
 * surface whose click reports the index to onTest.
 */
package app.obmetro.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.obmetro.domain.Unit
import app.obmetro.domain.stars
import app.obmetro.domain.testSize

internal class TestsItemContent(
    private val items: List<Int>,
    private val topic: Unit,
    private val onTest: (Int) -> kotlin.Unit,
    private val look: Look,
) : @Composable (LazyItemScope, Int) -> kotlin.Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        with(scope) {
            val score = items[index]
            // coerceAtLeast(1) raises a test size of 0 to 1 before stars is computed from it.
            val maxStars = testSize(topic, index).coerceAtLeast(1)
            val gained = stars(score, maxStars)
            // The click lambda is remembered per onTest and index, so recomposition reuses one
            // instance until either changes.
            Surface(
                modifier = Modifier.padding(horizontal = 16.dp),
                shape = RoundedCornerShape(20.dp),
                color = cardBg,
                onClick = remember(onTest, index) { { onTest(index) } },
                tonalElevation = 0.dp,
                shadowElevation = 1.dp,
            ) {
                TestsCardContent(index, gained, look, score, maxStars)
            }
        }
    }
}
