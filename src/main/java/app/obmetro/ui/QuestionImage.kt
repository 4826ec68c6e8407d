/*
 * Loads a question's SVG figure from the app assets, rasterizes it to a bitmap off the main thread
 * and shows it centred in a rounded white frame. renderQuestionSvg does the decoding and scaling.
 * QuestionImage calls it inside produceState keyed on show, so a new figure is rendered whenever
 * show changes. Nothing is drawn until a bitmap arrives, or at all if rendering yields null.
 */
package app.obmetro.ui

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.caverock.androidsvg.SVG
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renders a question's SVG figure from the app assets into a Bitmap via
 * AndroidSVG, scaled to [maxWidthPx]. Returns null if anything fails.
 */
internal fun renderQuestionSvg(assets: AssetManager, show: String, maxWidthPx: Int = 900): Bitmap? =
    runCatching {
        // Only the file name is used; figures live under assets/soru-gorsel/.
        val path = "soru-gorsel/" + show.substringAfterLast('/')
        val svg = assets.open(path).use { SVG.getFromInputStream(it) }
        // Missing or non-positive document sizes fall back to 240 by 170, so the scale below never
        // divides by zero.
        val svgW = svg.getDocumentWidth().takeIf { it > 0f } ?: 240f
        val svgH = svg.getDocumentHeight().takeIf { it > 0f } ?: 170f
        // Width is fixed at maxWidthPx and height follows the aspect ratio: a 240x170 figure at
        // 900 px gives scale 3.75 and a 900x637 bitmap.
        val scale = maxWidthPx / svgW
        svg.setDocumentWidth(maxWidthPx.toFloat())
        svg.setDocumentHeight(svgH * scale)
        val bmp = Bitmap.createBitmap(
            maxWidthPx, (svgH * scale).toInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888
        )
        svg.renderToCanvas(Canvas(bmp))
        bmp
    }.getOrNull()

@Composable
internal fun QuestionImage(show: String) {
    val assets = LocalContext.current.assets
    val bmp by produceState<ImageBitmap?>(null, show) {
        // Decoding and rasterizing run on Dispatchers.Default to keep the UI thread free.
        value = withContext(Dispatchers.Default) {
            renderQuestionSvg(assets, show)?.asImageBitmap()
        }
    }
    val img = bmp ?: return // figure fails to decode → degrade invisibly
    Box(Modifier.fillMaxWidth().padding(bottom = 14.dp), contentAlignment = Alignment.Center) {
        Image(
            img, null,
            Modifier
                .testTag("question-image")
                .widthIn(max = 360.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White)
                .padding(6.dp),
            contentScale = ContentScale.Fit
        )
    }
}
