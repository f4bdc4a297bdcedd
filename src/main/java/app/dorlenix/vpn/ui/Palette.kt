package app.dorlenix.vpn.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Shared colors for the dark theme. Background is pure black, and the cards are lighter greys.
 */
object Palette {
    val Background = Color.Black
    val Card       = Color(0xFF1C1C1E)
    val CardHigh   = Color(0xFF2C2C2E)
    val Red        = Color(0xFFED383D)
    val Orange     = Color(0xFFFF7A33)
    val Green      = Color(0xFF30D173)
    val Slate      = Color(0xFF8F8F94)
    val Blue       = Color(0xFF3D8CFF)
    val Violet     = Color(0xFF8C66FA)
    val Coral      = Color(0xFFFF5C66)
    val Text       = Color.White
    /**
     * Same value as Slate, but kept separate, so changing one does not change the other.
     */
    val Muted      = Color(0xFF8F8F94)
    val Hairline   = Color.White.copy(alpha = 0.08f)
    /**
     * Must stay below Red and Orange, because object properties initialize in declaration order.
     */
    val RedGradient = Brush.horizontalGradient(listOf(Red, Orange))
}
