package app.dorlenix.vpn.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.math.pow

// Screen height at which the UI scale reaches 1.0.
private const val REFERENCE_HEIGHT_DP = 800
/**
 * Compared against smallestScreenWidthDp, so rotating a device never switches it between tablet
 * and phone zoom.
 */
const val TABLET_MIN_SIDE_DP = 600
/**
 * Zero gives a factor of 1, leaving tablets at the device density.
 */
const val TABLET_ZOOM_LEVEL = 0f
/**
 * Phones get 1.2^-1.2 ≈ 0.80, so everything renders about 20% smaller.
 */
const val UI_ZOOM_LEVEL = -1.2f

// Scale by screen height relative to the reference height, kept within 0.8..1.0.
internal fun uiScale(screenHeightDp: Int): Float =
    (screenHeightDp.toFloat() / REFERENCE_HEIGHT_DP).coerceIn(0.8f, 1f)

/**
 * ZoomedInterface replaces only LocalDensity, so this height is the unzoomed configuration value.
 * For example, 640 dp gives 0.8 and 720 gives 0.9.
 */
@Composable
internal fun rememberUiScale(): Float = uiScale(LocalConfiguration.current.screenHeightDp)

// Devices whose smallest side is at least TABLET_MIN_SIDE_DP get TABLET_ZOOM_LEVEL,
// smaller screens (phones) get UI_ZOOM_LEVEL.
internal fun zoomLevelFor(smallestScreenWidthDp: Int): Float =
    if (smallestScreenWidthDp >= TABLET_MIN_SIDE_DP) TABLET_ZOOM_LEVEL else UI_ZOOM_LEVEL

// Geometrically: each -1 means 1.2 times smaller. Density, dp, and text scale by the same
// factor — so no dp values or typography need to change.
internal fun zoomFactor(level: Float): Float = 1.2f.pow(level)

@Composable
internal fun ZoomedInterface(content: @Composable () -> Unit) {
    // This density comes from the enclosing scope, so a nested ZoomedInterface would multiply the
    // factor again.
    val density = LocalDensity.current
    val config = LocalConfiguration.current
    val factor = zoomFactor(zoomLevelFor(config.smallestScreenWidthDp))
    CompositionLocalProvider(
        LocalDensity provides Density(
            density = density.density * factor,
            // fontScale не трогаем: sp переводится в пиксели через density, так что текст уже
            // масштабируется вместе с dp.
            fontScale = density.fontScale
        ),
        content
    )
}

// The content column is limited to this width so cards don't stretch to the full window width.
internal val MaxContentWidth = 560.dp

/**
 * A 900×700 window is wide and short (900 > 840); a 600×600 window is not (600 < 720).
 */
internal fun isWideAndShort(widthDp: Float, heightDp: Float): Boolean =
    widthDp >= 560f && widthDp > heightDp * 1.2f

/**
 * Standard screen page container: a full-size Box that limits the content width to
 * maxWidth (MaxContentWidth by default) and scrolls when content exceeds available height.
 */
@Composable
internal fun ScrollPage(
    modifier: Modifier = Modifier,
    contentSpacing: Dp = 20.dp,
    centered: Boolean = false,
    maxWidth: Dp = MaxContentWidth,
    topPadding: Dp = 12.dp,
    bottomPadding: Dp = 12.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    BoxWithConstraints(modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // Read outside the scrolling Column, where the height is still bounded by the viewport;
        // inside the Column it is unbounded.
        val maxViewportHeight = maxHeight
        Column(
            Modifier
                .widthIn(max = maxWidth)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                // When centered, the column is at least as tall as the viewport.
                .heightIn(min = if (centered) maxViewportHeight else 0.dp)
                .padding(start = 20.dp, end = 20.dp, top = topPadding, bottom = bottomPadding),
            // При centered содержимое центрируется по вертикали; contentSpacing —
            // отступ между секциями в обоих режимах.
            verticalArrangement = if (centered)
                Arrangement.spacedBy(contentSpacing, Alignment.CenterVertically)
                else Arrangement.spacedBy(contentSpacing)
        ) {
            content()
        }
    }
}
