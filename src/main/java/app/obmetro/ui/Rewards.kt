package app.obmetro.ui

import android.provider.Settings
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.obmetro.ObmetroApp
import app.obmetro.data.child
import app.obmetro.data.levelFromXp
import app.obmetro.data.xp
import app.obmetro.domain.FrameReward
import kotlinx.serialization.json.JsonObject

private val CONFETTI = listOf(
    Color(0xFFFF9800), Color(0xFF2196F3), Color(0xFFEC4899),
    Color(0xFF10B981), Color(0xFFFFC107), Color(0xFF8B5CF6),
)

/**
 * parseColor throws IllegalArgumentException on a string it cannot parse.
 */
private fun hex(c: String) = Color(android.graphics.Color.parseColor(c))

private fun FrameReward.brush() = Brush.linearGradient(listOf(hex(from), hex(to)))

/** İçeriği alfa kanalına göre tek renkle boyayarak bir silüet çizer. */
private fun Modifier.silhouette(color: Color): Modifier =
    this
        .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
        .drawWithContent {
            drawContent()
            // SrcIn keeps only the content's alpha and replaces its colour. The offscreen layer in
            // the graphicsLayer above confines the blend to this content, not whatever lies behind
            // it.
            drawRect(color, blendMode = BlendMode.SrcIn)
        }

@Composable
private fun Emoji(e: String, size: Dp, modifier: Modifier = Modifier) {
    // toSp divides out the font scale, so the emoji renders at the given dp size whatever the
    // user's text size is.
    val sp = with(LocalDensity.current) { size.toSp() }
    // lineHeight = boyutun 1.2 katı, emoji kutuda ortalanır.
    Text(e, fontSize = sp, textAlign = TextAlign.Center, lineHeight = sp * 1.2f, modifier = modifier)
}

@Composable
fun ChildAvatar(app: ObmetroApp, progress: JsonObject, size: Dp, bg: Color = Color.White) {
    val xp = progress.xp
    val level = levelFromXp(xp)
    val child = progress.child
    val frame = app.rewards.frameFor(child?.frame, level)
    val ring = if (frame != null) 4.dp else 0.dp
    val label = "Profil resmi" + (frame?.let { ", ${it.name}" } ?: "")
    Box(
        Modifier
            .size(size)
            .then(if (frame != null) Modifier.border(ring, frame.brush(), CircleShape) else Modifier)
            .padding(ring)
            .background(bg, CircleShape)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // Avatar resmini çerçevenin içine yerleştir.
        PetImage(app.rewards.avatarFor(child?.avatar, level), size * 0.8f - ring)
    }
}

@Composable
private fun Confetti(modifier: Modifier = Modifier) {
    // Sistem "animasyonlarını devre dışı bırak" seçiliyse süsü çizme (statik vaka).
    val ctx = LocalContext.current
    val animOn = remember {
        // The setting defaults to 1f when unset, and 0 means animations are off. It is read once
        // and not re-read while this stays composed.
        Settings.Global.getFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f
    }
    // animOn is remembered, so this early return always takes the same branch and the composable
    // calls below keep a stable order.
    if (!animOn) return
    val t by rememberInfiniteTransition(label = "confetti").animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(3000, easing = LinearEasing), RepeatMode.Restart),
        label = "t",
    )
    Canvas(modifier) {
        repeat(28) { i ->
            // Döngüsel süreç: her parçanın fazı kaydırılmış, y yukarıdan aşağı 0→1 ilerliyor.
            val phase = ((t + i * 0.137f) % 1f)
            // 37 shares no factor with 100, so the 28 pieces get distinct columns: i=1 → 37%, i=2
            // → 74%, i=3 → 11% of the width.
            val x = size.width * ((i * 37) % 100) / 100f
            val y = size.height * phase
            // rotate kağıdı sol-üst köşesi etrafında döndürüyor.
            withTransform({ rotate(phase * 540f + i * 20f, pivot = Offset(x, y)) }) {
                drawRect(CONFETTI[i % CONFETTI.size], Offset(x, y), Size(8.dp.toPx(), 14.dp.toPx()))
            }
        }
    }
}
