/*
 * Renders the connection section of the settings screen as two cards of rows whose switches read
 * from state.prefs and write back only through AppViewModel setters, so a switch only moves once a
 * new UiState arrives and recomposes it. Two local flags open the DNS and journal bottom sheets,
 * which are composed after the cards and remove themselves by clearing their flag on dismiss. The
 * DNS sheet edits a local copy of the custom server list and commits it through vm.setDnsCustom,
 * closing only when that returns no error. The journal sheet shows either the view model's event
 * list or the core log from VpnController, and can copy either one to the clipboard.
 */
package app.dorlenix.vpn.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.dorlenix.vpn.vpn.Journal
import app.dorlenix.vpn.vpn.JournalEntry
import app.dorlenix.vpn.vpn.VpnController
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Connection settings: kill switch, automation, DNS, Android VPN settings, journal and updates. */
@Composable
fun ConnectionSettingsCards(state: UiState, vm: AppViewModel) {
    val prefs = state.prefs
    // Both flags are held in remember, so they survive recomposition but go back to closed when
    // this composable leaves the composition.
    var showDns by remember { mutableStateOf(false) }
    var showJournal by remember { mutableStateOf(false) }
    // The context is read here because LocalContext can only be read during composition; the click
    // lambdas below use this captured value.
    val context = LocalContext.current

    SectionTitle("Подключение")
    DorlenixCard(Modifier, 16.dp, 14.dp) {
        // None of these rows keeps its own state: each shows the prefs value and passes the new
        // value to the matching vm setter.
        ToggleRow(
            title = "Kill switch",
            subtitle = "Если VPN оборвётся, интернет закрыт, пока соединение не вернётся",
            icon = Icons.Filled.Lock,
            color = Palette.red,
            checked = prefs.killSwitch,
            onChange = vm::setKillSwitch,
        )
        HairlineDivider()
        // With the kill switch on, this row always shows as on and is disabled, so it cannot be
        // changed; turning the kill switch off shows the stored autoReconnect value again.
        ToggleRow(
            title = "Автопереподключение",
            subtitle = "При смене сети, обрыве и если сервер перестал отвечать",
            icon = Icons.Filled.Autorenew,
            color = Palette.green,
            checked = prefs.autoReconnect || prefs.killSwitch,
            enabled = !prefs.killSwitch,
            onChange = vm::setAutoReconnect,
        )
        HairlineDivider()
        ToggleRow(
            title = "Подключаться при запуске",
            subtitle = "Когда открываете приложение",
            icon = Icons.Filled.PlayArrow,
            color = Palette.orange,
            checked = prefs.connectOnLaunch,
            onChange = vm::setConnectOnLaunch,
        )
        HairlineDivider()
        ToggleRow(
            title = "Подключаться после перезагрузки",
            subtitle = "Если VPN был включён до выключения телефона",
            icon = Icons.Filled.PowerSettingsNew,
            color = Palette.blue,
            checked = prefs.connectOnBoot,
            onChange = vm::setConnectOnBoot,
        )
        HairlineDivider()
        // Tapping only opens the DNS sheet; the row shows prefs.dnsTitle as its current value.
        SettingRow(
            title = "DNS",
            icon = Icons.Filled.Dns,
            color = Palette.violet,
            value = prefs.dnsTitle,
            onClick = { showDns = true },
        )
        HairlineDivider()
        // Opens the system VPN screen; the text below tells the user which system options to turn
        // on there for this app.
        SettingRow(
            title = "Постоянный VPN Android",
            icon = Icons.Filled.Shield,
            color = Palette.slate,
            onClick = { openVpnSettings(context) },
        )
        Text(
            "Самая строгая защита: в системных настройках включите «Постоянный VPN» и «Блокировать соединения без VPN» для DORLENIX VPN.",
            color = Palette.muted,
            fontSize = 12.sp,
        )
    }

    DorlenixCard(Modifier, 16.dp, 16.dp) {
        SettingRow(
            title = "Журнал подключений",
            icon = Icons.Filled.History,
            color = Palette.slate,
            onClick = { showJournal = true },
        )
        HairlineDivider()
        // The value shows the latest version from state.update when one is present and a fixed
        // string otherwise; tapping calls vm.checkUpdate(true).
        SettingRow(
            title = "Обновления",
            icon = Icons.Filled.SystemUpdate,
            color = Palette.green,
            value = state.update?.let { "Есть ${it.latest}" } ?: "1.4.0",
            onClick = { vm.checkUpdate(true) },
        )
    }

    // Each sheet exists only while its flag is true; its dismiss callback clears the flag, which
    // removes the sheet along with its remembered state.
    if (showDns) DnsSheet(state, vm, onDismiss = { showDns = false })
    if (showJournal) JournalSheet(vm, onDismiss = { showJournal = false })
}

/**
 * FLAG_ACTIVITY_NEW_TASK lets this start from any Context, not only an Activity. If starting the
 * VPN settings screen throws, for example because no activity handles that action, it falls back
 * to the wireless settings screen.
 */
private fun openVpnSettings(context: Context) {
    try {
        context.startActivity(
            Intent("android.settings.VPN_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (_: Throwable) {
        context.startActivity(
            Intent("android.settings.WIRELESS_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/**
 * A settings row with a coloured icon tile, a title, an optional subtitle and a trailing Switch.
 * The whole row and the Switch both report the new value through onChange, and enabled turns both
 * off together.
 */
@Composable
fun ToggleRow(
    title: String,
    subtitle: String?,
    icon: ImageVector,
    color: Color,
    checked: Boolean,
    enabled: Boolean = true,
    onChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled) { onChange(!checked) }
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(color),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, null, tint = Color.White, modifier = Modifier.size(17.dp))
        }
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column all remaining width, so the switch stays at the right
        // edge and long subtitles wrap.
        Column(Modifier.weight(1f)) {
            Text(title, color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            // A null subtitle renders no second line at all.
            subtitle?.let { Text(it, color = Palette.muted, fontSize = 12.sp) }
        }
        Spacer(Modifier.width(10.dp))
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = Palette.green,
                uncheckedThumbColor = Palette.muted,
                uncheckedTrackColor = Palette.cardHigh,
                uncheckedBorderColor = Palette.cardHigh,
            ),
        )
    }
}

/**
 * A bottom sheet listing the DNS choices, plus a field for a custom server list that is saved only
 * through the button.
 */
@Composable
private fun DnsSheet(state: UiState, vm: AppViewModel, onDismiss: () -> Unit) {
    // Remembered once per opening of the sheet, so edits stay local until saved and reopening the
    // sheet starts again from the stored value.
    var custom by remember { mutableStateOf(state.prefs.dnsCustom) }
    var error by remember { mutableStateOf<String?>(null) }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Palette.background) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionTitle("DNS")
            Text(
                "Запросы DNS идут через туннель на выбранный сервер, провайдер их не видит.",
                color = Palette.muted, fontSize = 13.sp,
            )
            DorlenixCard(padding = 8.dp) {
                // One row per preset of VpnSettings.PRESETS, then the custom list; the stored id
                // picks the selected row.
                DnsSheetContent(state, vm, onDismiss)
                Text(
                    "Настройки сети Android могут кратковременно показывать другой адрес (например 1.1.1.1), если включена приватная или автоматическая DNS. При подключении DORLENIX VPN придумывает DNS вашего сервера.",
                    color = Palette.muted,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(start = 8.dp, end = 8.dp, bottom = 8.dp),
                )
            }
            // Typing only updates the local copy; nothing reaches the view model until the button
            // is pressed.
            InputField(custom, { custom = it }, "1.1.1.1, 9.9.9.9", Icons.Filled.Dns)
            error?.let { Banner(it) }
            PillButton(
                "Сохранить свой DNS",
                onClick = {
                    error = vm.setDnsCustom(custom)
                    if (error == null) onDismiss()
                },
            )
        }
    }
}

@Composable
internal fun DnsOption(title: String, detail: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(
            selected = selected,
            onClick = onClick,
            colors = RadioButtonDefaults.colors(
                selectedColor = Palette.red,
                unselectedColor = Palette.muted,
            ),
        )
        Spacer(Modifier.width(6.dp))
        Column {
            Text(title, color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Text(detail, color = Palette.muted, fontSize = 12.sp)
        }
    }
}

@Composable
private fun JournalSheet(vm: AppViewModel, onDismiss: () -> Unit) {
    // false means the events tab; each opening of the sheet starts on that tab.
    var technical by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Both lists are collected with lifecycle awareness and shown live, so new entries appear
    // while the sheet is open.
    val entries by vm.journal.collectAsStateWithLifecycle()
    val coreLog by VpnController.log.collectAsStateWithLifecycle()

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Palette.background) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionTitle("Журнал подключений и ошибок")
            // Tab index 0 is events and 1 is technical; the callback maps the chosen index back to
            // the flag.
            TierSwitch(listOf("События", "Технический"), if (technical) 1 else 0, {
                technical = it == 1
            })
            DorlenixCard(padding = 10.dp) {
                if (technical) {
                    if (coreLog.isEmpty()) {
                        Text("Журнал ядра появится, когда VPN будет подключён.", color = Palette.muted, fontSize = 13.sp)
                    }
                    for (line in coreLog) {
                        Text(line, color = Palette.text, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                    }
                } else {
                    if (entries.isEmpty()) {
                        Text("Здесь будут подключения, обрывы и ошибки.", color = Palette.muted, fontSize = 13.sp)
                    }
                    // The list is shown in reverse order, so the last entry appears first; the
                    // index is used only to put a divider between rows, never above the first one.
                    for ((index, entry) in entries.asReversed().withIndex()) {
                        if (index > 0) HairlineDivider()
                        JournalRow(entry)
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Box(Modifier.weight(1f)) {
                    PillButton("Скопировать", kind = PillKind.GHOST, onClick = {
                        val text = if (technical) coreLog.joinToString("\n")
                        else Journal.asText()
                        val cm = context.getSystemService(ClipboardManager::class.java)
                        cm.setPrimaryClip(ClipData.newPlainText("DORLENIX VPN", text))
                    })
                }
                // Clear is offered only on the events tab and calls vm.clearJournal; this sheet
                // has no way to clear the core log.
                if (!technical) {
                    Box(Modifier.weight(1f)) {
                        PillButton("Очистить", kind = PillKind.GHOST, onClick = vm::clearJournal)
                    }
                }
            }
        }
    }
}

@Composable
internal fun JournalRow(entry: JournalEntry) {
    val (color, label) = when (entry.kind) {
        "error" -> Palette.coral to "Ошибка"
        "disconnect" -> Palette.muted to "Отключено"
        "connect" -> Palette.green to "Подключено"
        "reconnect" -> Palette.green to "Переподключено"
        else -> Palette.blue to "Событие"
    }
    // entry.time is read as epoch milliseconds and formatted in the device's default time zone as
    // day.month plus time to the second, with no year; Locale.ROOT keeps the digits and separators
    // the same on every device locale.
    val time = SimpleDateFormat("dd.MM HH:mm:ss", Locale.ROOT)
        .format(Date(entry.time))
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(time, color = Palette.muted, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            Spacer(Modifier.width(8.dp))
            Text(label, color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
        Text(entry.text, color = Palette.text, fontSize = 13.sp)
    }
}
