/*
 * Renders the devices screen: a usage card against the subscription limit, then the device list, a
 * loading line, a retry card or setup instructions, and any notice or message banners. DevicesTab
 * owns the two confirmation dialogs' state and passes setters down as callbacks, so a tap on a
 * card only opens a dialog. The actual remove, reset and reload work goes through CoroutineScope
 * extensions that take the view model. Nothing runs until the user confirms. Device rows are built
 * by pure helpers that turn nullable DeviceInfo fields into a name, an icon and a "platform ·
 * date" line.
 */
package app.dorlenix.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.Laptop
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.PhoneIphone
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dorlenix.vpn.api.DeviceInfo

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

import kotlinx.coroutines.CoroutineScope

/**
 * Devices screen: usage against the subscription limit, the device list with a remove action
 * per device and a reset-all action, the notice/message banners, or a loading, retry or
 * first-device empty state.
 */
@Composable
fun DevicesTab(state: UiState, vm: AppViewModel) {
    // One scope is shared by the dialogs and the retry callback, so their launches are tied to
    // this screen's composition.
    val scope = rememberCoroutineScope()
    // A non-null value means the remove dialog is open for that device; null closes it.
    var toRemove by remember { mutableStateOf<DeviceInfo?>(null) }
    var confirmReset by remember { mutableStateOf(false) }

    // The Unit key runs the load once each time the tab enters composition, not on recomposition;
    // later reloads come only from the retry callback.
    LaunchedEffect(Unit) { vm.loadDevices() }

    ScrollPageHost(
        vm = vm,
        state = state,
        scope = scope,
        onRemove = { toRemove = it },
        onReset = { confirmReset = true },
    )

    // The device is captured by let, so the confirm handler still has it after toRemove is set
    // back to null.
    toRemove?.let { device ->
        AlertDialog(
            onDismissRequest = { toRemove = null },
            confirmButton = {
                TextButton(onClick = {
                    toRemove = null
                    scope.removeDeviceAndReport(vm, device)
                }) { Text("Удалить") }
            },
            dismissButton = { TextButton(onClick = { toRemove = null }) { Text("Отмена") } },
            title = { Text("Удалить устройство?") },
            text = { Text("Устройство больше не сможет подключаться. Подписка останется активной — слот освободится.") },
            containerColor = Palette.cardHigh,
        )
    }

    if (confirmReset) {
        // Shown only while confirmReset is true; any dismiss path sets it back to false without
        // launching anything.
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmReset = false
                    scope.resetDevicesAndReport(vm)
                }) { Text("Сбросить") }
            },
            dismissButton = { TextButton(onClick = { confirmReset = false }) { Text("Отмена") } },
            title = { Text("Сбросить все устройства?") },
            text = { Text("Все серверные профили сбросятся. Каждое устройство нужно будет подключить снова через сайт.") },
            containerColor = Palette.cardHigh,
        )
    }
}

@Composable
private fun ScrollPageHost(
    vm: AppViewModel,
    state: UiState,
    scope: CoroutineScope,
    onRemove: (DeviceInfo) -> Unit,
    onReset: () -> Unit,
) {
    ScrollPage(contentSpacing = 20.dp) {
        Text("Устройства", color = Palette.text, fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
        // The used count is the loaded list length, so it reads 0 while the list is still empty or
        // loading.
        LimitCard(state.devices.size, state.deviceLimit)
        DevicesSection(
            state = state,
            onRemove = onRemove,
            onReset = onReset,
            onRetry = { scope.loadDevicesFor(vm) },
        )
        // Notice uses the green tint and message the banner's default tint; both can show at once,
        // notice first.
        state.notice?.let { Banner(it, Palette.green) }
        state.message?.let { Banner(it) }
    }
}

@Composable
private fun LimitCard(used: Int, limit: Int) {
    // A limit of 0 or less is treated as unknown: the card then shows "—", a zero bar and a slate
    // "no data" chip.
    val known = limit > 0
    // Coerced so an over-limit count gives 0 free slots, not a negative number; for example used
    // 6, limit 5 gives 0 and the coral "limit reached" chip.
    val slots = (limit - used).coerceAtLeast(0)
    // Not clamped here: used 3, limit 5 gives 0.6, but used 6, limit 5 passes 1.2 to ProgressLine.
    val fraction = if (known) used.toFloat() / limit.toFloat() else 0f
    val chipText = when {
        !known -> "Нет данных"
        slots > 0 -> "Свободно $slots"
        else -> "Лимит занят"
    }
    val dotTint = when {
        !known -> Palette.slate
        slots > 0 -> Palette.green
        else -> Palette.coral
    }
    DorlenixCard(padding = 18.dp, radius = 16.dp) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                if (known) "$used из $limit" else "—",
                color = Palette.text, fontSize = 30.sp, fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.width(8.dp))
            Text("устройств", modifier = Modifier.padding(bottom = 4.dp), color = Palette.muted, fontSize = 14.sp)
            Spacer(Modifier.weight(1f))
            StatusChip(label = chipText, dot = dotTint)
        }
        ProgressLine(fraction)
        Text(
            "Лимит вашей подписки. Лишние устройства можно удалить: подписка останется, а слот освободится.",
            color = Palette.muted, fontSize = 12.sp,
        )
    }
}

@Composable
private fun DevicesSection(
    state: UiState,
    onRemove: (DeviceInfo) -> Unit,
    onReset: () -> Unit,
    onRetry: () -> Unit,
) {
    // The branches are checked in order, and their order matters.
    when {
        // Loading is checked before the error, so an empty list that is reloading shows the
        // loading line even if an old error is still set.
        state.devices.isEmpty() && (state.devicesLoading || !state.devicesLoaded) ->
            LoadingLine("Загружаем устройства")
        state.devices.isEmpty() && state.devicesError != null ->
            RetryCard(reason = state.devicesError ?: "", onRetry = onRetry, icon = Icons.Filled.WifiOff)
        // Reached only when loading has finished with no error and no devices, which is the
        // first-device state.
        state.devices.isEmpty() -> HowToCard()
        else -> {
            // With devices present, an error becomes a banner above the last loaded list instead
            // of replacing it.
            state.devicesError?.let { Banner(it) }
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each card's callback closes over its own device, so DeviceCard never needs to
                // know the DeviceInfo it is removing.
                state.devices.forEach { device ->
                    DeviceCard(device = device, onRemove = { onRemove(device) })
                }
            }
            PillButton(
                text = "Сбросить все устройства",
                kind = PillKind.GHOST,
                onClick = onReset,
            )
        }
    }
}

@Composable
private fun HowToCard() {
    DorlenixCard(padding = 20.dp, radius = 16.dp) {
        Text(
            "Устройства появляются здесь автоматически",
            fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = Palette.text, lineHeight = 22.sp,
        )
        Text(
            "Каждый клиент DORLENIX отправляет свой профиль при подключении к защищённому серверу. Если приложение уже подключено, пользоваться устройствами отдельно не нужно.",
            color = Palette.muted, fontSize = 14.sp,
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Palette.cardHigh)
                .padding(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            HowToStep(1, "Скачайте приложение для своей платформы и войдите в аккаунт.")
            HowToStep(2, "Нажмите кнопку подключения в приложении.")
            HowToStep(3, "Вернитесь сюда, чтобы обновить список, а лишнее устройство удалить.")
        }
    }
}

@Composable
private fun HowToStep(n: Int, text: String) {
    // Top alignment keeps the number circle level with the first line when the step text wraps.
    Row(verticalAlignment = Alignment.Top) {
        Box(
            modifier = Modifier.size(28.dp).clip(CircleShape).background(Palette.red),
            contentAlignment = Alignment.Center,
        ) {
            Text("$n", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(12.dp))
        Text(text, modifier = Modifier.weight(1f), color = Palette.muted, fontSize = 14.sp)
    }
}

@Composable
private fun DeviceCard(device: DeviceInfo, onRemove: () -> Unit) {
    DorlenixCard(padding = 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(Palette.cardHigh),
                contentAlignment = Alignment.Center,
            ) {
                // A null platform becomes "", which matches no case and falls back to the help
                // icon.
                Icon(platformIcon(device.platform ?: ""), contentDescription = null, modifier = Modifier.size(20.dp), tint = Palette.text)
            }
            Spacer(Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(displayName(device), color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(detail(device), color = Palette.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The whole 40 dp circle is the tap target; it only reports the tap upward, and
            // removal happens after the dialog confirms.
            Box(
                modifier = Modifier.size(40.dp).clip(CircleShape).background(Palette.coral.copy(alpha = 0.14f)).clickable { onRemove() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Delete, contentDescription = "Удалить устройство", modifier = Modifier.size(17.dp), tint = Palette.coral)
            }
        }
    }
}

/**
 * Null, empty or whitespace-only names fall back to the generic label; other names are shown
 * trimmed.
 */
private fun displayName(device: DeviceInfo): String =
    (device.name ?: "").trim().ifEmpty { "Устройство" }

/**
 * platformTitle never returns an empty string, so the filter only drops a date that shortDate
 * returned empty. With no creation time, the line is just the platform title, with no separator.
 */
private fun detail(device: DeviceInfo): String =
    listOf(platformTitle(device.platform ?: ""), shortDate(device.created_at ?: ""))
        .filter { it.isNotEmpty() }
        .joinToString(" · ")

/**
 * Formats an ISO-8601 timestamp as `dd.MM.yyyy` in the local time zone. If only the leading
 * `yyyy-MM-dd` can be read, that date is used as is; input without such a prefix is returned
 * trimmed.
 */
fun shortDate(raw: String): String {
    // Trimming before matching lets leading and trailing whitespace pass both the regex and the
    // parse.
    val trimmed = raw.trim()
    // The anchored regex checks digit counts only, not ranges. Input that does not start with
    // four, two and two digits joined by hyphens is returned as it is.
    val match = Regex("^(\\d{4})-(\\d{2})-(\\d{2})").find(trimmed) ?: return trimmed
    val (year, month, day) = match.destructured
    // A full timestamp with offset is moved to the device's zone, so the shown day can differ from
    // the yyyy-MM-dd prefix. For example, 23:30 at offset Z is on the next day in any zone at
    // least one hour ahead.
    return try {
        OffsetDateTime.parse(trimmed)
            .atZoneSameInstant(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
    } catch (e: DateTimeParseException) {
        "$day.$month.$year"
    }
}

/**
 * Only the exact lowercase keys match; any other spelling, such as "Android", gets the generic
 * "other device" title.
 */
private fun platformTitle(platform: String): String = when (platform) {
    "macos" -> "Mac"
    "windows" -> "Windows"
    "linux" -> "Linux"
    "ios" -> "iPhone или iPad"
    "android" -> "Android"
    else -> "Другое устройство"
}

/**
 * Uses the same keys as platformTitle, but Windows and Linux share the desktop icon; unmatched
 * values, including "", get the help icon.
 */
private fun platformIcon(platform: String): ImageVector = when (platform) {
    "macos" -> Icons.Filled.Laptop
    "windows", "linux" -> Icons.Filled.Computer
    "ios" -> Icons.Filled.PhoneIphone
    "android" -> Icons.Filled.PhoneAndroid
    else -> Icons.Filled.HelpOutline
}
