package app.obmetro.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obmetro.domain.Reward

// Confetti and RewardLine are declared elsewhere in this file.
@Composable
private fun LevelUpHostContent(level: Int, fresh: List<Reward>, close: () -> Unit) = Box {
    // Box draws children in order, so the confetti lies behind the column; matchParentSize takes
    // the Box's size without affecting it, so the column alone sets the height.
    Confetti(Modifier.matchParentSize())
    // Scrolls so long reward lists keep the button reachable.
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Rounded.EmojiEvents, null, tint = energyOrange, modifier = Modifier.size(64.dp))
        Text("Seviye $level!", color = ink, fontSize = 30.sp, fontWeight = FontWeight.Black)
        Text("Yeni ödüllerin:", color = ink.copy(alpha = .75f), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            // Every reward adds a sticker line; avatar, title and frame lines appear only when
            // non-null, so one reward yields one to four lines. An empty list still shows the
            // heading.
            fresh.forEach { r ->
                RewardLine(r.sticker.emoji, null, "Çıkartma · Seviye ${r.level}", r.sticker.name, Color(0x33FFC107))
                r.avatar?.let { RewardLine(it.emoji, null, "Yeni avatar · Seviye ${r.level}", it.name, pastelSky) }
                r.title?.let { RewardLine(null, null, "Unvan · Seviye ${r.level}", it.name, pastelCream) }
                // The frame itself, not an emoji, goes in the second argument.
                r.frame?.let { RewardLine(null, it, "Çerçeve · Seviye ${r.level}", it.name, Color(0x26F57C00)) }
            }
        }
        Spacer(Modifier.height(16.dp))
        BigButton("Harika!", onClick = { close() })
    }
}

@Composable private fun SectionTitle(text: String) =
    Text(
        text,
        color = ink,
        fontSize = 18.sp,
        fontWeight = FontWeight.Black,
        modifier = Modifier.padding(top = 20.dp, bottom = 8.dp),
    )
