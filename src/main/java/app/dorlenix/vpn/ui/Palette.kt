package app.dorlenix.vpn.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Shared colors for the dark theme. Background is pure black, and the cards are lighter greys.
 */
object Palette {
    val background = Color.Black
    val card       = Color(0xFF1C1C1E)
    val cardHigh   = Color(0xFF2C2C2E)
    val red        = Color(0xFFED383D)
    val orange     = Color(0xFFFF7A33)
    val green      = Color(0xFF30D173)
    val slate      = Color(0xFF8F8F94)
    val blue       = Color(0xFF3D8CFF)
    val violet     = Color(0xFF8C66FA)
    val coral      = Color(0xFFFF5C66)
    val text       = Color.White
    /**
     * Same value as slate, but kept separate, so changing one does not change the other.
     */
    val muted      = Color(0xFF8F8F94)
    val hairline   = Color.White.copy(alpha = 0.08f)
    /**
     * Must stay below red and orange, because object properties initialize in declaration order.
     */
    val redGradient = Brush.horizontalGradient(listOf(red, orange))
}
