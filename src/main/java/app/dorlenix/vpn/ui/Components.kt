/*
 * Mostly stateless Compose pieces that the screens assemble: cards, pill buttons, text inputs,
 * settings rows, chips, progress and loading views. Each takes its data and callbacks from the
 * caller, and most take their colours from Palette. RetryCard builds on DorlenixCard and
 * PillButton, and ConnectingScreen also uses PillButton for its cancel action. Two composables
 * keep state. ConnectingScreen runs a one-second clock while it is shown, and AvatarImage fetches
 * its bitmap on the IO dispatcher each time its url changes. LoadingOverlay and ConnectingScreen
 * swallow taps, so nothing underneath them can be pressed.
 */
package app.dorlenix.vpn.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dorlenix.vpn.R
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Shared building blocks of the screens, drawn in Palette's colours. */

@Composable
internal fun DorlenixCard(
    modifier: Modifier = Modifier,
    padding: Dp = 16.dp,
    spacing: Dp = 10.dp,
    radius: Dp = 20.dp,
    horizontalPadding: Dp = padding,
    verticalPadding: Dp = padding,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier comes first, so its sizing and offsets apply outside the clip. The
    // background is drawn inside the rounded clip, and the padding sits inside the background, so
    // content keeps clear of the curved edge. horizontalPadding and verticalPadding both default
    // to padding, so passing only padding gives an even inset.
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(radius))
            .background(Palette.card)
            .padding(horizontal = horizontalPadding, vertical = verticalPadding),
        verticalArrangement = Arrangement.spacedBy(spacing),
        content = content,
    )
}

/**
 * The height is fixed at 52 dp and the corner radius is 26 dp, which is half of that height, so
 * the ends are fully round. The caller's modifier is chained before fillMaxWidth and height.
 */
@Composable
internal fun PillButton(
    text: String,
    modifier: Modifier = Modifier,
    kind: PillKind = PillKind.RED,
    enabled: Boolean = true,
    leading: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    // kind picks a container and content colour pair. The disabled look reuses the same pair,
    // faded: the container at 35% alpha and the text at 50%.
    val (container, content) = when (kind) {
        PillKind.RED -> Palette.red to Color.White
        PillKind.GHOST -> Palette.cardHigh to Palette.text
        PillKind.WHITE -> Color.White to Color.Black
    }
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(52.dp),
        enabled = enabled,
        shape = RoundedCornerShape(26.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = container,
            contentColor = content,
            disabledContainerColor = container.copy(alpha = 0.35f),
            disabledContentColor = content.copy(alpha = 0.5f),
        ),
    ) {
        // The 10 dp spacer exists only when a leading slot is given, so a button without one shows
        // its label alone.
        if (leading != null) {
            leading()
            Spacer(Modifier.width(10.dp))
        }
        // maxLines = 1 keeps a long label on a single line, so it cannot grow the fixed 52 dp
        // height.
        Text(text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/**
 * A full-width notice. The one color argument sets the text and also tints the background at 14%
 * alpha, so the box always matches its text.
 */
@Composable
internal fun Banner(text: String, color: Color = Palette.coral) {
    Text(
        text,
        color = color,
        fontSize = 14.sp,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(color.copy(alpha = 0.14f))
            .padding(horizontal = 14.dp, vertical = 12.dp),
    )
}

@Composable
internal fun InputField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    icon: ImageVector,
    secret: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    keyboardCapitalization: KeyboardCapitalization = KeyboardCapitalization.None,
) {
    // When secret is set, the text is masked and the keyboard type is forced to Password, which
    // overrides any keyboardType passed in.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        leadingIcon = { Icon(icon, contentDescription = null) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            capitalization = keyboardCapitalization,
            keyboardType = if (secret) KeyboardType.Password else keyboardType,
        ),
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Palette.text,
            unfocusedTextColor = Palette.text,
            focusedBorderColor = Palette.red,
            unfocusedBorderColor = Palette.cardHigh,
            focusedLabelColor = Palette.red,
            unfocusedLabelColor = Palette.muted,
            focusedLeadingIconColor = Palette.text,
            unfocusedLeadingIconColor = Palette.muted,
            cursorColor = Palette.red,
        ),
    )
}

@Composable
internal fun SectionTitle(text: String) {
    Text(text, color = Palette.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * tint colours only the 18 dp icon; the text always uses Palette.text.
 */
@Composable
internal fun BulletLine(text: String, icon: ImageVector, tint: Color = Palette.muted) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(10.dp))
        Text(text, color = Palette.text, fontSize = 14.sp)
    }
}

/** The app's logo on a rounded tile. */
@Composable
internal fun BrandTile(size: Dp, modifier: Modifier = Modifier) {
    // The corner radius is 24% of size, so the rounding scales with the tile: a 40 dp tile gets
    // 9.6 dp corners. Crop fills the tile and cuts off whatever overflows.
    Image(
        painter = painterResource(R.drawable.brand_logo),
        contentDescription = null,
        modifier = modifier.size(size).clip(RoundedCornerShape(size * 0.24f)).background(Palette.card),
        contentScale = ContentScale.Crop,
    )
}

/** Sign-in providers' marks. */
enum class BrandMark(val drawable: Int) {
    /**
     * Each entry holds the drawable resource id that BrandGlyph paints.
     */
    GOOGLE(R.drawable.brand_google),
    APPLE(R.drawable.brand_apple),
    TELEGRAM(R.drawable.brand_telegram),
}

@Composable
internal fun BrandGlyph(mark: BrandMark, size: Dp) {
    // The content description is null, so accessibility services treat the mark as decorative.
    Image(painterResource(mark.drawable), contentDescription = null, modifier = Modifier.size(size))
}

/** Segmented switch; [selected] is the index of the highlighted tier. */
@Composable
internal fun TierSwitch(tiers: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    // Each tier gets weight 1, so the segments share the width left inside the 4 dp padding
    // equally: three tiers each take a third. A selected index outside the list highlights no
    // segment.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Palette.cardHigh)
            .padding(4.dp),
    ) {
        tiers.forEachIndexed { index, tier ->
            val active = index == selected
            // clickable comes before padding, so the whole segment, vertical padding included, is
            // the tap target. Tapping the tier that is already selected still calls onSelect.
            Text(
                tier,
                color = if (active) Color.White else Palette.muted,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (active) Palette.red else Color.Transparent)
                    .clickable { onSelect(index) }
                    .padding(vertical = 9.dp),
            )
        }
    }
}

/** Dims the screen and takes its taps while a request runs. */
@Composable
internal fun LoadingOverlay() {
    // The empty clickable with a null indication consumes taps without a ripple, so controls
    // beneath the overlay cannot be pressed.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center,
    ) { CircularProgressIndicator(color = Palette.red) }
}

/**
 * The inline form of a loading state: an 18 dp spinner with muted text. It does not block taps.
 */
@Composable
internal fun LoadingLine(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(color = Palette.muted, strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(12.dp))
        Text(text, color = Palette.muted, fontSize = 14.sp)
    }
}

/**
 * A card with the reason in a row and a ghost-style button below it. The icon defaults to CloudOff
 * and is always tinted coral.
 */
@Composable
internal fun RetryCard(reason: String, onRetry: () -> Unit, icon: ImageVector = Icons.Filled.CloudOff) {
    DorlenixCard(spacing = 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = Palette.coral, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(10.dp))
            Text(reason, color = Palette.text, fontSize = 14.sp)
        }
        PillButton("Повторить", kind = PillKind.GHOST, onClick = onRetry)
    }
}

/** A pill with a coloured dot before its label. */
@Composable
internal fun StatusChip(label: String, dot: Color) {
    Row(
        Modifier
            .clip(CircleShape)
            .background(Palette.cardHigh)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 8 dp dot is a square clipped to a circle and filled with dot.
        Box(Modifier.size(8.dp).clip(CircleShape).background(dot))
        Spacer(Modifier.width(6.dp))
        Text(label, color = Palette.text, fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

/**
 * The flag text is sized at half the badge's dp value, in sp: a 40 dp badge draws it at 20 sp, so
 * the text scales with the badge.
 */
@Composable
internal fun FlagBadge(flag: String, size: Dp = 40.dp) {
    Box(
        Modifier.size(size).clip(CircleShape).background(Palette.cardHigh),
        contentAlignment = Alignment.Center,
    ) { Text(flag, fontSize = (size.value * 0.5f).sp) }
}

@Composable
internal fun HairlineDivider() {
    HorizontalDivider(thickness = 1.dp, color = Palette.hairline)
}

/** A tappable settings row: icon tile, title, optional value and a chevron. */
@Composable
internal fun SettingRow(
    title: String,
    icon: ImageVector,
    color: Color,
    value: String? = null,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the 6 dp vertical padding is part of the tap area.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(32.dp).clip(RoundedCornerShape(9.dp)).background(color),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(17.dp)) }
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the title all of the leftover width, which pushes the value and the
        // chevron to the end of the row.
        Text(title, color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
        // When value is null, the chevron follows the title directly.
        value?.let { Text(it, color = Palette.muted, fontSize = 14.sp, maxLines = 1) }
        Icon(Icons.Filled.KeyboardArrowRight, contentDescription = null, tint = Palette.muted, modifier = Modifier.size(20.dp))
    }
}

/**
 * The background is the caller's color, while the text always uses Palette.text.
 */
@Composable
internal fun MiniChip(text: String, color: Color) {
    Text(
        text,
        color = Palette.text,
        fontSize = 11.sp,
        maxLines = 1,
        modifier = Modifier.clip(CircleShape).background(color).padding(horizontal = 8.dp, vertical = 3.dp),
    )
}

@Composable
internal fun ProgressLine(fraction: Float) {
    // fraction is read through a lambda, so a new value only needs a redraw. Values from 0 to 1
    // fill the track.
    LinearProgressIndicator(
        progress = { fraction },
        modifier = Modifier.fillMaxWidth().height(6.dp).clip(CircleShape),
        color = Palette.red,
        trackColor = Palette.cardHigh,
    )
}

/** A soft glow of [color] behind the connect orb, brighter while [active]. */
@Composable
internal fun GlowBackdrop(color: Color, active: Boolean, scale: Float) {
    // The glow is 250 dp times scale across, so a scale of 1.2 gives 300 dp. active raises the
    // centre alpha from 0.12 to 0.35, fading to transparent at the edge.
    Box(
        Modifier
            .size(250.dp * scale)
            .background(
                Brush.radialGradient(listOf(color.copy(alpha = if (active) 0.35f else 0.12f), Color.Transparent)),
                CircleShape,
            ),
    )
}

/** Covers the screen while connecting: a line of [ConnectingJokes], the time since [since], cancel. */
@Composable
internal fun ConnectingScreen(since: Long?, onCancel: () -> Unit) {
    // Holds the current time and starts at the moment of first composition; writing it recomputes
    // the elapsed seconds below.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on since, the loop restarts when a new start time arrives. It is cancelled when the
    // screen leaves composition.
    LaunchedEffect(since) {
        while (true) {
            now.longValue = System.currentTimeMillis()
            delay(1000)
        }
    }
    // Whole elapsed seconds. A null since shows 0, and a since in the future is clamped to 0
    // rather than going negative. For example, 75 500 ms elapsed gives 75.
    val seconds = since?.let { ((now.longValue - it) / 1000).coerceAtLeast(0) } ?: 0
    // The empty clickable swallows taps, so only the cancel button reacts while this screen covers
    // the UI.
    Box(
        Modifier
            .fillMaxSize()
            .background(Palette.background.copy(alpha = 0.94f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
            .padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            CircularProgressIndicator(color = Palette.red, modifier = Modifier.size(56.dp))
            Text("Подключаем", color = Palette.text, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
            Text(
                ConnectingJokes.lineAt(seconds / 3),
                color = Palette.muted,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )
            // Minutes, then seconds padded to two digits: 75 seconds shows 1:15.
            Text("%d:%02d".format(seconds / 60, seconds % 60), color = Palette.muted, fontSize = 14.sp)
            PillButton("Отменить", kind = PillKind.GHOST, onClick = onCancel)
        }
    }
}

/** The profile photo from [url], or a person icon until it loads. */
@Composable
internal fun AvatarImage(url: String?, size: Dp, onClick: () -> Unit) {
    // Keyed on url, the state resets to null when the url changes, so the old photo is not shown
    // while the new one loads.
    var bitmap by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    // Reruns for each new url. A null url, a failed fetch or a stream that does not decode leaves
    // the bitmap null, and the person icon stays.
    LaunchedEffect(url) {
        bitmap = url?.let {
            withContext(Dispatchers.IO) {
                runCatching { URL(it).openStream().use(BitmapFactory::decodeStream)?.asImageBitmap() }.getOrNull()
            }
        }
    }
    Box(
        Modifier.size(size).clip(CircleShape).background(Palette.cardHigh).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // A delegated state property cannot be smart cast, so it is copied to a local before the
        // null check.
        val image = bitmap
        if (image != null) {
            Image(image, contentDescription = "Аватар", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // The placeholder icon is half the avatar's size, and both branches carry the same
            // content description.
            Icon(Icons.Filled.Person, contentDescription = "Аватар", tint = Palette.muted, modifier = Modifier.size(size * 0.5f))
        }
    }
}
