/*
 * Shared visual pieces for subject screens. lookOf maps a subject id string to a Look made of an
 * icon and two colors, and falls back to BrandLook for any id not in its table. IconBadge draws
 * that look as a rounded tile with a white icon. StarRow shows a fixed number of stars with the
 * first ones tinted, and Ring draws a circular progress arc around any content. None of these
 * composables keeps state; each one draws only from its parameters.
 */
package app.obmetro.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.MenuBook
import androidx.compose.material.icons.rounded.AutoStories
import androidx.compose.material.icons.rounded.Calculate
import androidx.compose.material.icons.rounded.Eco
import androidx.compose.material.icons.rounded.Gavel
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.School
import androidx.compose.material.icons.rounded.Science
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.Terrain
import androidx.compose.material.icons.rounded.Traffic
import androidx.compose.material.icons.rounded.Translate
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Konu kimliğine göre görünüm; bilinmeyen konular için BrandLook. */
fun lookOf(subjectId: String): Look = when (subjectId) {
    "turkce"   -> Look(Icons.AutoMirrored.Rounded.MenuBook, Color(0xFFFF8A65), Color(0xFFD84315))
    "matematik"-> Look(Icons.Rounded.Calculate,             Color(0xFF42A5F5), Color(0xFF1565C0))
    "hayat"    -> Look(Icons.Rounded.Eco,                   Color(0xFF66BB6A), Color(0xFF2E7D32))
    "din"      -> Look(Icons.Rounded.AutoStories,           Color(0xFF5C6BC0), Color(0xFF283593))
    "dunyam"   -> Look(Icons.Rounded.Terrain,               Color(0xFF26C6DA), Color(0xFF00838F))
    "ingilizce"-> Look(Icons.Rounded.Translate,             Color(0xFFEC407A), Color(0xFFAD1457))
    "sosyal"   -> Look(Icons.Rounded.Public,                Color(0xFF26A69A), Color(0xFF00695C))
    "fen"      -> Look(Icons.Rounded.Science,               Color(0xFFAB47BC), Color(0xFF6A1B9A))
    "trafik"   -> Look(Icons.Rounded.Traffic,               Color(0xFFFFA726), Color(0xFFEF6C00))
    "ihvd"     -> Look(Icons.Rounded.Gavel,                 Color(0xFF8D6E63), Color(0xFF4E342E))
    else       -> BrandLook
}

/** Genel marka ikonu. */
val BrandLook = Look(Icons.Rounded.School, TrustBlue, DeepBlue)

/** Konuya uygun ikon + renkler. */
@Composable
fun IconBadge(look: Look, size: Dp = 56.dp, modifier: Modifier = Modifier) {
    // The corner radius scales with the size, so a 56.dp badge gets corners of about 16.8.dp and
    // the shape looks the same at any size.
    Box(
        modifier = modifier
            .size(size)
            .background(look.brush, RoundedCornerShape(size * 0.30f)),
        contentAlignment = Alignment.Center,
    ) {
        // The icon fills 58% of the badge (about 32.5.dp at 56.dp) and has no content description,
        // so screen readers skip the badge.
        Icon(look.icon, null, tint = Color.White, modifier = Modifier.size(size * 0.58f))
    }
}

/** Yumuşak yıldızlar. */
@Composable
fun StarRow(filled: Int, size: Dp = 20.dp, total: Int = 3, modifier: Modifier = Modifier) {
    // The row carries one description for all the stars, and each star's own description is null,
    // so a screen reader reads the count once, for example "3 yıldızdan 2".
    Row(modifier.semantics { contentDescription = "$total yıldızdan $filled" }) {
        // Stars whose index is below filled get the highlight, so filled 2 of total 3 lights
        // indices 0 and 1. A filled value at or above total lights every star, and zero or a
        // negative value lights none.
        repeat(total) { i ->
            Icon(
                imageVector = Icons.Rounded.Star,
                contentDescription = null,
                tint = if (i < filled) SunnyYellow else Ink.copy(alpha = 0.14f),
                modifier = Modifier.size(size),
            )
        }
    }
}

/** Yuvarlak ilerleme halkası. */
@Composable
fun Ring(
    progress: Float,
    size: Dp,
    stroke: Dp,
    color: Color,
    track: Color = Ink.copy(alpha = 0.08f),
    content: @Composable () -> Unit,
) {
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // The stroke is centered on the arc path, so the arc box is inset by half the stroke
            // width to keep the stroke inside the canvas. For example, a 48px canvas with an 8px
            // stroke gives a 40px box that starts at (4,4).
            val sw = stroke.toPx()
            val inset = sw / 2f
            val arcSize = Size(this.size.width - sw, this.size.height - sw)
            val topLeft = Offset(inset, inset)
            // The full 360° track is drawn first so the progress arc paints on top of it.
            drawArc(
                track,
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                style = Stroke(width = sw, cap = StrokeCap.Round),
            )
            // When progress is zero or negative, only the track is drawn.
            if (progress > 0f) {
                // The arc starts at -90°, which is 12 o'clock, and sweeps clockwise. Progress is
                // clamped, so 0.25 gives a 90° quarter and any value above 1 draws a full circle.
                drawArc(
                    color,
                    startAngle = -90f,
                    sweepAngle = 360f * progress.coerceIn(0f, 1f),
                    useCenter = false,
                    topLeft = topLeft,
                    size = arcSize,
                    style = Stroke(width = sw, cap = StrokeCap.Round),
                )
            }
        }
        // The content comes after the canvas in the centered Box, so it draws on top, in the
        // middle of the ring.
        content()
    }
}
