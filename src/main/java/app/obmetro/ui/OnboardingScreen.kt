package app.obmetro.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.obmetro.ObmetroApp
import kotlinx.coroutines.launch

/** İlk açılışta gösterilen tanıtım sayfaları. */
internal val INTRO = listOf(
    Intro("ObmeTro'ya hoş geldin!", "Baykuş arkadaşınla okul öncesinden 4. sınıfa kadar eğlenerek öğren.",
        Color(0xFF42A5F5), Color(0xFF1565C0)),
    Intro("Dinle, öğren, çöz", "Her konuyu sesli anlatımla dinle, mini testlerle pekiştir.",
        Color(0xFF66BB6A), Color(0xFF2E7D32)),
    Intro("Puan topla, ödül kazan", "Doğru cevaplarla seviye atla; avatar, çerçeve ve unvan aç.",
        Color(0xFFFFB300), Color(0xFFE65100)),
    Intro("Ebeveynin yanında", "Günlük süre, hedef ve raporlar ebeveyn alanında.",
        Color(0xFFAB47BC), Color(0xFF6A1B9A)),
)

// Sayfaların görselleri; INTRO ile aynı sırada.
private val INTRO_ART = listOf(largeOwlImage, menuBookIcon, trophyIcon, smallOwlImage)

/** İlk açılış tanıtımı: sayfalar, geç düğmesi; son sayfada başlar ve bir kez işaretlenir. */
@Composable
fun OnboardingScreen(app: ObmetroApp) {
    val pager = rememberPagerState { INTRO.size }
    val scope = rememberCoroutineScope()
    val last = pager.currentPage == INTRO.lastIndex
    // Geç ve Başlayalım aynı işi yapar: tanıtımı bitmiş say; Root oturum değişince sonraki ekrana geçer.
    val finish: () -> Unit = { scope.launch { completeOnboarding(app) } }

    Column(Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp)) {
        Box(Modifier.fillMaxWidth().weight(1f)) {
            HorizontalPager(pager, Modifier.fillMaxSize()) { page ->
                val intro = INTRO[page]
                Box(
                    Modifier.fillMaxSize()
                        .clip(RoundedCornerShape(32.dp))
                        .background(Brush.linearGradient(listOf(intro.from, intro.to))),
                    contentAlignment = Alignment.Center,
                ) { INTRO_ART[page]() }
            }
            // The skip button sits on the gradient, so its text is white on a darker veil.
            if (!last) TextButton(
                onClick = finish,
                modifier = Modifier.align(Alignment.TopEnd).padding(10.dp)
                    .background(Color.Black.copy(alpha = 0.18f), RoundedCornerShape(50)),
                content = skipButtonContent,
            )
        }
        Spacer(Modifier.height(18.dp))
        AnimatedContent(pager.currentPage, label = "intro", content = introPageContent)
        Row(
            Modifier.fillMaxWidth().padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.Center,
        ) {
            INTRO.indices.forEach { i ->
                Box(
                    Modifier.padding(horizontal = 4.dp)
                        .size(width = if (i == pager.currentPage) 22.dp else 8.dp, height = 8.dp)
                        .background(if (i == pager.currentPage) TrustBlue else ink.copy(alpha = 0.18f), CircleShape),
                )
            }
        }
        BigButton(
            if (last) "Başlayalım" else "Devam",
            onClick = { if (last) finish() else scope.launch { advanceOnboardingPager(pager) } },
            color = if (last) EnergyOrange else TrustBlue,
        )
    }
}
