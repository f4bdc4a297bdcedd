/*
 * Builds one dark Material 3 color scheme from Palette and applies it to any composable content
 * wrapped in DorlenixTheme.
 */
package app.dorlenix.vpn.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Color roles not set here keep the defaults of darkColorScheme.
 */
private val DorlenixDarkColors = darkColorScheme(
	primary = Palette.red,
	onPrimary = Color.White,
	secondary = Palette.slate,
	secondaryContainer = Palette.cardHigh,
	onSecondaryContainer = Palette.text,
	background = Palette.background,
	onBackground = Palette.text,
	surface = Palette.card,
	onSurface = Palette.text,
	surfaceVariant = Palette.cardHigh,
	onSurfaceVariant = Palette.muted,
	error = Palette.coral,
)

@Composable
fun DorlenixTheme(content: @Composable () -> Unit) {
	// The code never checks the system setting, so this dark scheme is always used.
	MaterialTheme(
		colorScheme = DorlenixDarkColors,
		content = content,
	)
}
