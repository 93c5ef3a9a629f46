package xyz.jaltadex.client

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * The client's colour palette.
 * 6-digit colours are opaque ($FF000000 | rgb).
 */
object Palette {
    val Background = Color(0xFF0B1020)   // #0b1020
    val BackgroundTop = Color(0xFF151C3A)
    val Surface = Color(0xFF161D35)      // #161d35
    val SurfaceHigh = Color(0xFF1E2747)  // #1e2747
    val Outline = Color(0xFF2B3560)      // #2b3560
    val Primary = Color(0xFF6C7BFF)      // #6c7bff
    val PrimaryDeep = Color(0xFF4A3AFF)  // #4a3aff
    val Connected = Color(0xFF2EE6A6)    // #2ee6a6
    val Connecting = Color(0xFFFFB547)   // #ffb547
    val Error = Color(0xFFFF5C7A)        // #ff5c7a
    val TextPrimary = Color(0xFFF1F3FF)  // #f1f3ff
    val TextSecondary = Color(0xFF9AA3C7) // #9aa3c7

    val backgroundBrush: Brush =
        Brush.verticalGradient(listOf(BackgroundTop, Background, Background))

    val primaryBrush: Brush =
        Brush.horizontalGradient(listOf(Primary, PrimaryDeep))
}
