/*
 * Holds ready-made composable lambdas for the study screen: a white back icon, a tappable-looking
 * topic lesson row, and three section headers. The headers are LazyItemScope extensions, so they
 * can be passed straight as lazy list item content. The lesson row and back icon take no receiver
 * and can be placed anywhere.
 */
package app.obmetro.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.rounded.MenuBook
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object StudyContent {

  /**
   * Wrapping the icon in a centered Box keeps it centered when the caller gives the slot a larger
   * size. "Geri" is the accessibility label.
   */
  internal val whiteBackIcon: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
      Icon(
          Icons.AutoMirrored.Rounded.ArrowBack,
          "Geri",
          tint = Color.White)
    }
  }

  /**
   * Shares its padding, color, size and weight with the other two headers, so the section titles
   * line up and look the same.
   */
  internal val topicsHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Konular",
        modifier = Modifier.padding(start = 16.dp, top = 4.dp),
        color = ink,
        fontSize = 20.sp,
        fontWeight = FontWeight.Black,
    )
  }

  /**
   * The minimum height is set before the padding, so the 14dp padding sits inside the 76dp. That
   * leaves at least 48dp for the content.
   */
  internal val topicLessonRow: @Composable () -> Unit = {
    Row(
        modifier = Modifier.fillMaxWidth()
            .heightIn(min = 76.dp)
            .padding(14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {
          // This icon is decorative and has a null description, because the texts beside it
          // already say what the row is.
          Icon(
              Icons.AutoMirrored.Rounded.MenuBook,
              contentDescription = null,
              modifier = Modifier.size(32.dp),
              tint = trustBlue)
          Spacer(modifier = Modifier.width(12.dp))
          // Weight 1f gives this column the width left after the 32dp icon, the 12dp spacer and
          // the chevron. This pushes the chevron to the row's end edge.
          Column(modifier = Modifier.weight(1f)) {
            Text(
                "Konu anlatımı",
                color = ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            // At 0.7 alpha, the subtitle reads as secondary to the full-ink title.
            Text(
                "Teste başlamadan önce konuyu örnekle öğren",
                color = ink.copy(alpha = 0.7f),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
          }
          // The chevron is dimmer still, at 0.35 alpha, marking the row as navigable without
          // drawing focus.
          Icon(
              Icons.AutoMirrored.Rounded.KeyboardArrowRight,
              contentDescription = null,
              tint = ink.copy(alpha = 0.35f))
        }
  }

  /**
   * Same style as the topics header.
   */
  internal val testsHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Testler",
        modifier = Modifier.padding(start = 16.dp, top = 4.dp),
        color = ink,
        fontSize = 20.sp,
        fontWeight = FontWeight.Black,
    )
  }

  /**
   * Same style as the topics header.
   */
  internal val bookletHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Soru Kitapçığı",
        modifier = Modifier.padding(start = 16.dp, top = 4.dp),
        color = ink,
        fontSize = 20.sp,
        fontWeight = FontWeight.Black,
    )
  }
}
