/*
 * Renders a scaled circular toggle from a LinkState value, an enabled flag and a click callback.
 * ConnectOrb maps the state to a target colour and animates toward it. The animated colour feeds
 * both its own Canvas ripples and arc and PowerCore, so the rings and the disc change tint
 * together. One infinite transition drives two independent clocks: a ripple phase and an orbit
 * angle. Every dimension is multiplied by scale, so the whole control resizes as one unit.
 */
package app.dorlenix.vpn.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.dorlenix.vpn.R

/**
 * The central power control. The tint follows [LinkState]; while not off,
 * three rings ripple outward from the core, and while connecting an arc
 * orbits it. The core shows the logo with a red power chip while off and a
 * tinted power disc otherwise.
 */
@Composable
fun ConnectOrb(state: LinkState, enabled: Boolean, scale: Float, onClick: () -> Unit) {
    // Used as an expression with no else branch, so each LinkState value must be listed here.
    val target = when (state) {
        LinkState.OFF -> Palette.slate
        LinkState.BUSY -> Palette.red
        LinkState.ON -> Palette.green
    }
    // The colour tweens from the previous tint instead of jumping, so a BUSY to ON switch briefly
    // passes through red-green shades.
    val ring by animateColorAsState(target, label = "tint")
    val transition = rememberInfiniteTransition(label = "orb")
    // Ripple phase 0→1 and a continuous orbit angle (connecting).
    val wash by transition.animateFloat(
        0f, 1f,
        animationSpec = infiniteRepeatable(tween(2600, easing = LinearEasing), RepeatMode.Restart),
        label = "phase",
    )
    // Degrees for drawArc's startAngle; restarting at 0 after 360 is seamless because both point
    // the same way.
    val swirl by transition.animateFloat(
        0f, 360f,
        animationSpec = infiniteRepeatable(tween(1400, easing = LinearEasing), RepeatMode.Restart),
        label = "spin",
    )

    // When disabled, the control is dimmed to half opacity and clickable stops accepting taps.
    Box(
        Modifier
            .size(240.dp * scale)
            .alpha(if (enabled) 1f else 0.5f)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics {
                // Only ON gets the disconnect label, so BUSY still announces the connect wording.
                contentDescription = if (state == LinkState.ON) "Отключиться" else "Подключиться"
            },
        contentAlignment = Alignment.Center,
    ) {
        if (state != LinkState.OFF) {
            Canvas(Modifier.fillMaxSize()) {
                // Equals the 86dp core radius (172dp / 2), so each ripple starts at the core's
                // edge.
                val base = 86.dp.toPx() * scale
                // Phases are spaced a third apart. At wash 0.5 they are 0.5, 0.833 and 0.167
                // (1.167 % 1). Each ring grows to 1.55 × base while alpha falls from 0.4 to 0,
                // then wraps back. At phase 0.5 the ring has radius 1.275 × base and alpha 0.2.
                repeat(3) { i ->
                    val phase = (wash + i / 3f) % 1f
                    drawCircle(
                        ring.copy(alpha = 0.4f * (1f - phase)),
                        radius = base * (1f + phase * 0.55f),
                        style = Stroke(2.dp.toPx()),
                    )
                }
                if (state == LinkState.BUSY) {
                    // At 105dp the arc sits between the 86dp core edge and the 120dp half-width of
                    // the box.
                    val r = 105.dp.toPx() * scale
                    // The 300° sweep leaves a 60° gap, which makes the rotation visible.
                    drawArc(
                        ring,
                        startAngle = swirl,
                        sweepAngle = 300f,
                        useCenter = false,
                        topLeft = Offset(center.x - r, center.y - r),
                        size = Size(r * 2, r * 2),
                        style = Stroke(3.dp.toPx(), cap = StrokeCap.Round),
                    )
                }
            }
        }

        // Core: the logo with a red power chip while off, otherwise a tinted power disc.
        Crossfade(targetState = state, label = "core") { s ->
            if (s == LinkState.OFF) BrandCore(scale) else PowerCore(ring, scale)
        }
    }
}

@Composable
private fun BrandCore(scale: Float) {
    // Same 172dp size as PowerCore, so Crossfade swaps cores of equal footprint.
    Box(Modifier.size(172.dp * scale), contentAlignment = Alignment.Center) {
        Image(
            painter = painterResource(R.drawable.brand_logo),
            contentDescription = null,
            modifier = Modifier.fillMaxSize().clip(CircleShape).border(1.dp, Palette.hairline, CircleShape),
            contentScale = ContentScale.Crop,
        )
        // Red power chip at the logo's lower right.
        Box(
            Modifier
                .align(Alignment.Center)
                .offset(44.dp * scale, 44.dp * scale)
                .size(44.dp * scale)
                .clip(CircleShape)
                .background(Palette.red)
                .border(4.dp, Color.Black, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The chip is centred on the logo, then shifted 44dp × scale right and down. This puts
            // its centre about 62dp diagonally from the logo centre, with the 17dp icon inside a
            // 44dp disc.
            Icon(
                Icons.Filled.PowerSettingsNew, null,
                Modifier.size(17.dp * scale), tint = Color.White,
            )
        }
    }
}

@Composable
private fun PowerCore(ring: Color, scale: Float) {
    Box(Modifier.size(172.dp * scale), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // The gradient centre sits at 35% / 30% of the canvas, giving an upper-left highlight.
            // It runs from 0.95 to 0.55 alpha over 0.7 × 172dp, about 120dp.
            drawCircle(
                Brush.radialGradient(
                    colors = listOf(ring.copy(alpha = 0.95f), ring.copy(alpha = 0.55f)),
                    center = Offset(size.width * 0.35f, size.height * 0.3f),
                    radius = size.minDimension * 0.7f,
                ),
            )
        }
        // A white icon on the tinted disc, larger than the chip's 17dp icon.
        Icon(
            Icons.Filled.PowerSettingsNew, null,
            Modifier.size(50.dp * scale), tint = Color.White,
        )
    }
}
