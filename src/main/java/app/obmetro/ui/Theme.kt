/*
 * Defines colours in two layers: brand colours that stay fixed in both modes, and palette colours
 * read from LocalPalette. ObmetroTheme turns the saved theme key into a dark flag, then picks the
 * matching Palette and Material scheme and provides both. Every palette getter under it then reads
 * the chosen palette. Outside ObmetroTheme the getters fall back to LightPalette.
 */
package app.obmetro.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// Sabit marka renkleri: açık ve koyu temada aynı kalır.
val TrustBlue = Color(0xFF2F6FED)
val DeepBlue = Color(0xFF1E3A8A)
val EnergyOrange = Color(0xFFFF8A3D)
val SunnyYellow = Color(0xFFFFC83D)
val Good = Color(0xFF16A34A)
val Bad = Color(0xFFDC2626)
val Indigo500 = Color(0xFF6366F1)
val Lavender200 = Color(0xFFDDD6FE)
val LavenderLight = Color(0xFFEDE9FE)

/**
 * The lowercase alias and the capitalized val would compile to the same JVM getter name, so
 * JvmName renames the alias's getter.
 */
@get:JvmName("trustBlueLower")
val trustBlue get() = TrustBlue
@get:JvmName("deepBlueLower")
val deepBlue get() = DeepBlue
@get:JvmName("energyOrangeLower")
val energyOrange get() = EnergyOrange
@get:JvmName("sunnyYellowLower")
val sunnyYellow get() = SunnyYellow
@get:JvmName("goodLower")
val good get() = Good
@get:JvmName("badLower")
val bad get() = Bad

/** Renkli (dolu) zemin üstündeki yazı renkleri. */
object OnColors {
    val Foreground = Color.White
    val AxisMuted = Color(0xFF64748B)
}

val LightPalette = Palette(
    bg = Color(0xFFF3F6FB),
    card = Color.White,
    ink = Color(0xFF0F172A),
    sky = Color(0xFFDCEBFF),
    cream = Color(0xFFFFF3D6),
    goodBg = Color(0xFFDCF5E5),
    badBg = Color(0xFFFDE2E2),
    accent = Color(0xFF1D4ED8),
)

val DarkPalette = Palette(
    bg = Color(0xFF0F172A),
    card = Color(0xFF1E293B),
    ink = Color(0xFFE2E8F0),
    sky = Color(0xFF1E3A5F),
    cream = Color(0xFF3B3323),
    goodBg = Color(0xFF14392A),
    badBg = Color(0xFF4A1D1D),
    accent = Color(0xFF93B4FF),
)

/** O an geçerli tema paleti (ObmetroTheme sağlar). */
val LocalPalette = staticCompositionLocalOf { LightPalette }

// Temaya bağlı renkler: etkin paletten okunur.
val softBg: Color @Composable @ReadOnlyComposable get() = LocalPalette.current.bg
/**
 * Reading LocalPalette.current is allowed in a ReadOnlyComposable because it only reads the
 * composition. As a static local, a new palette recomposes everything below the provider instead
 * of tracking each read.
 */
val cardBg: Color @Composable @ReadOnlyComposable get() = LocalPalette.current.card
val ink: Color @Composable @ReadOnlyComposable get() = LocalPalette.current.ink
val pastelSky: Color @Composable @ReadOnlyComposable get() = LocalPalette.current.sky
val pastelCream: Color @Composable @ReadOnlyComposable get() = LocalPalette.current.cream
val goodBg: Color @Composable @ReadOnlyComposable get() = LocalPalette.current.goodBg
val badBg: Color @Composable @ReadOnlyComposable get() = LocalPalette.current.badBg
val accent: Color @Composable @ReadOnlyComposable get() = LocalPalette.current.accent

/**
 * Same clash: SoftBg and softBg would otherwise share one getter name.
 */
@get:JvmName("getSoftBgUpper")
val SoftBg: Color @Composable @ReadOnlyComposable get() = softBg
@get:JvmName("getCardBgUpper")
val CardBg: Color @Composable @ReadOnlyComposable get() = cardBg
@get:JvmName("getInkUpper")
val Ink: Color @Composable @ReadOnlyComposable get() = ink
@get:JvmName("getPastelSkyUpper")
val PastelSky: Color @Composable @ReadOnlyComposable get() = pastelSky
@get:JvmName("getPastelCreamUpper")
val PastelCream: Color @Composable @ReadOnlyComposable get() = pastelCream
@get:JvmName("getGoodBgUpper")
val GoodBg: Color @Composable @ReadOnlyComposable get() = goodBg

/**
 * Uygulama teması. [theme] oturumdaki kayıtlı tema anahtarıdır: "light", "dark" ya da "system"
 * (bilinmeyen değerler sistemi izler).
 */
@Composable
fun ObmetroTheme(theme: String, content: @Composable () -> Unit) {
    // Any key other than dark or light follows the system setting.
    val dark = when (theme) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    val p = if (dark) DarkPalette else LightPalette
    // Starting from Material's scheme for the mode keeps its defaults for every role not
    // overridden below.
    val base = if (dark) darkColorScheme() else lightColorScheme()
    // primary, onPrimary, secondary and error stay the same in both modes. Only the background,
    // surface and variant roles come from the palette.
    val scheme = base.copy(
        primary = TrustBlue,
        onPrimary = Color.White,
        secondary = EnergyOrange,
        background = p.bg,
        onBackground = p.ink,
        surface = p.card,
        onSurface = p.ink,
        surfaceVariant = p.sky,
        error = Bad,
    )
    // The palette is provided around MaterialTheme, so content sees both the palette and the
    // matching scheme.
    CompositionLocalProvider(LocalPalette provides p) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
