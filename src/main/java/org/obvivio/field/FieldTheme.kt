/*
 * The app's colours, its Material colour scheme and its type scale on the system font.
 */
package org.obvivio.field

import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Holds the named colour constants the screens use, the light Material scheme bocwColors built
 * from some of them, and fieldTypography, whose styles come from the style helper on the default
 * system font.
 */
val navy = Color(0xFF1B2F5E)
val orange = Color(0xFFF28C28)
val teal = Color(0xFF0F766E)
val bocwGreen = Color(0xFF15803D)
val bocwAmber = Color(0xFFB45309)
val bocwBlue = Color(0xFF1D4ED8)
val bocwRed = Color(0xFFB91C1C)
val royalBlue = Color(0xFF2F4CB3)
val rowsonRed = Color(0xFFC62828)
val WarmSurface = Color(0xFFFFF3C8)
val NeebleBlue = Color(0xFF1F3A68)
val NeebleMuted = Color(0xFF5B6B82)
val smBlue = Color(0xFF1F4E9E)
val smGreen = Color(0xFF2E7D32)
val smRed = Color(0xFFC62828)
val smNavy = Color(0xFF172B42)
val NavCream = Color(0xFFFFF8E7)
val NavMist = Color(0xFFB8C4D6)
val NavGold = Color(0xFFE0A526)
val Mist = Color(0xFF64748B)
val Marigold = Color(0xFFD97706)
/**
 * Brand is reached as RemoteColours.Brand, not as a top-level value.
 */
object RemoteColours {
    val Brand = Color(0xFF0F5C8C)
}

/**
 * Colour roles not listed here keep the defaults of lightColorScheme.
 */
val bocwColors = lightColorScheme(
    primary = navy,
    onPrimary = Color.White,
    secondary = teal,
    onSecondary = Color.White,
    tertiary = orange,
    onTertiary = Color.White,
    error = bocwRed,
    background = Color(0xFFF8FAFC),
    surface = Color.White,
    onBackground = Color(0xFF1E293B),
    onSurface = Color(0xFF1E293B),
)

/**
 * The line height defaults to the size plus 6: for example, style(14) gives 14sp text on 20sp
 * lines.
 */
private fun style(size: Int, weight: FontWeight = FontWeight.Normal, line: Int = size + 6) =
    TextStyle(fontFamily = FontFamily.Default, fontWeight = weight, fontSize = size.sp, lineHeight = line.sp)

/**
 * Any Typography role not listed here keeps Material's default style.
 */
val fieldTypography = Typography(
    headlineSmall = style(22, FontWeight.SemiBold),
    titleLarge = style(20, FontWeight.SemiBold),
    titleMedium = style(16, FontWeight.SemiBold),
    titleSmall = style(14, FontWeight.Medium),
    bodyLarge = style(16),
    bodyMedium = style(14),
    bodySmall = style(12),
    labelLarge = style(14, FontWeight.Medium),
    labelMedium = style(12, FontWeight.Medium),
)

// The SM screens' remaining colours (SmTrainingWorkspace.kt).
val smYellow = Color(0xFFFFC83D)
val SmRunning = Color(0xFFFFF4DC)
val InkMuted = Color(0xFF5B6B82)
val GoldWarm = Color(0xFFE0A526)
