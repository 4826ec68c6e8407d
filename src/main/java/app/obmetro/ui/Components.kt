package app.obmetro.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obmetro.ObmetroApp
import app.obmetro.data.addSeconds
import kotlinx.coroutines.launch

/** Uygulamanın kullandığı ikon adları. */
object Ph {
    val ArrowLeft: ImageVector get() = Icons.AutoMirrored.Rounded.ArrowBack
    val SpeakerHigh: ImageVector get() = Icons.AutoMirrored.Rounded.VolumeUp
}

/** Tam genişlikte, dolu ana düğme; açık zeminli düğmede yazı mürekkep rengindedir. */
@Composable
fun BigButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = EnergyOrange,
    enabled: Boolean = true,
    icon: ImageVector? = null,
) {
    val content = if (color.luminance() > 0.6f) ink else Color.White
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = 56.dp),
        enabled = enabled,
        shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = content),
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(22.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(text, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
    }
}

/** Çerçeveli ikincil düğme. */
@Composable
fun OutlineButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = 52.dp),
        shape = RoundedCornerShape(18.dp),
        border = BorderStroke(2.dp, TrustBlue),
    ) {
        Text(text, color = TrustBlue, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
    }
}

/** Geri oku ve başlıktan oluşan ekran başlığı. */
@Composable
fun BackHeader(title: String, onBack: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Geri", tint = ink)
        }
        Text(title, color = ink, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
    }
}

/** Uygulama ikonu; renk verilmezse mürekkep rengi. */
@Composable
fun ObmetroIcon(icon: ImageVector, contentDescription: String?, modifier: Modifier = Modifier, color: Color = ink) {
    Icon(icon, contentDescription, modifier, tint = color)
}

/** Seçeneklerde büyük yazılan sayı ya da kelime. */
@Composable
fun BigText(text: String) {
    Text(text, color = ink, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
}

/** Oyunun yönergesi; hoparlöre dokununca yeniden okunur. */
@Composable
fun HintLine(app: ObmetroApp, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { app.speaker.say(text) }) {
            Icon(Ph.SpeakerHigh, "Dinle", tint = TrustBlue)
        }
        Text(text, color = ink.copy(alpha = 0.7f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** [languageKey] her değiştiğinde [text] bir kez seslendirilir. */
@Composable
fun AutoSpeak(text: String, app: ObmetroApp, owner: Any?, languageKey: String = text) {
    LaunchedEffect(languageKey) { app.speaker.say(text, owner) }
}

/** Mini oyunun sonucu: yanlış sayısı ve kazanılan yıldız. */
data class MiniGameResult(val misses: Int, val stars: Int)

/**
 * Ekran gösterildiği sürece [module] için süre tutar; ekrandan çıkınca geçen süre (oturum başına
 * en çok 15 dakika) o modüle ve güne eklenir.
 */
@Composable
fun GameClock(app: ObmetroApp, module: String) {
    DisposableEffect(module) {
        val began = System.currentTimeMillis()
        onDispose {
            val seconds = ((System.currentTimeMillis() - began) / 1000).coerceAtMost(900)
            if (seconds > 0) app.scope.launch { app.progress.update { it.addSeconds(seconds, module = module) } }
        }
    }
}
