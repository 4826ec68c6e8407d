/*
 * Defines composable lambdas for onboarding visuals: the same owl drawable at two sizes, a book
 * icon, a trophy icon, a skip label for a RowScope, and an intro page body. Because they are
 * stored as values instead of declared as functions, callers can pass them directly as slot
 * content. introPageContent runs inside an AnimatedContentScope and receives a page index. It
 * reads that page's title and text from INTRO.
 */
package app.obmetro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.MenuBook
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obmetro.R

/**
 * Uses the same drawable as smallOwlImage, at 160 dp instead of 126 dp; only the size differs.
 */
internal val largeOwlImage: @Composable () -> Unit = {
        Image(painter = painterResource(R.drawable.owl_happy), contentDescription = null, modifier = Modifier.size(160.dp))
    }

/**
 * The literal is too large for an Int, so Color is built from a packed ARGB Long.
 */
internal val menuBookIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Rounded.MenuBook, contentDescription = null, modifier = Modifier.size(62.dp), tint = Color(4278217052))
    }

internal val smallOwlImage: @Composable () -> Unit = {
        Image(painter = painterResource(R.drawable.owl_happy), contentDescription = null, modifier = Modifier.size(126.dp))
    }

internal val trophyIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.EmojiEvents, contentDescription = null, modifier = Modifier.size(104.dp), tint = Color(4293284096))
    }

internal val skipButtonContent: @Composable RowScope.() -> Unit = {
        Text("Geç", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
    }

// Title and text of the intro page at the given index
internal val introPageContent: @Composable AnimatedContentScope.(Int) -> Unit = { index ->
        Column(
            modifier = Modifier.fillMaxWidth().height(138.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            // Index must lie within INTRO's bounds; an out-of-range index throws when it is read
            // here.
            Text(
                text = INTRO[index].title,
                color = ink,
                fontSize = 27.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Start,
                lineHeight = 33.sp
            )
            // The Column has a fixed 138 dp height, so every page keeps the same height whatever
            // its text length. The 6 dp spacer separates the title from the body text.
            Spacer(Modifier.height(6.dp));Text(
                text = INTRO[index].text,
                color = ink.copy(alpha = 0.75f),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 23.sp
            )
        }
    }
