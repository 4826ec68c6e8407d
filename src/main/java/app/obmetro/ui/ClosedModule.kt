package app.obmetro.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Ebeveynin kapattığı bir bölüm açılmak istendiğinde içeriğin yerine gösterilir. */
@Composable
fun ClosedModule(onBack: () -> Unit) {
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        IconBadge(Look(Icons.Rounded.Lock, Color(0xFF90A4AE), Color(0xFF455A64)), 96.dp)
        Spacer(Modifier.height(18.dp))
        Text("Bu bölüm kapalı", color = ink, fontSize = 26.sp,
            fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text("Ebeveynin bu bölümü kapattı. Açmak için ebeveynine sorabilirsin.", color = ink.copy(alpha = .7f),
            fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(22.dp))
        BigButton("Geri dön", onBack, color = TrustBlue)
    }
}
