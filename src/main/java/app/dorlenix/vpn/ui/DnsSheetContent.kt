/*
 * Lists the DNS choices in a column: every preset in order, then one custom entry.
 */
package app.dorlenix.vpn.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.dorlenix.vpn.vpn.VpnSettings

@Composable
internal fun ColumnScope.DnsSheetContent(
    state: UiState,
    model: AppViewModel,
    onDismiss: () -> Unit,
) {
    // Each preset shows its servers comma-joined; a tap stores its id, then closes the sheet.
    VpnSettings.PRESETS.forEach { preset ->
        DnsOption(
            title = preset.title,
            detail = preset.servers.joinToString(", "),
            selected = state.prefs.dns == preset.id,
            onClick = {
                model.setDns(preset.id)
                onDismiss()
            },
        )
    }
    // Selected only when the stored choice is "custom"; shows placeholder text while no custom
    // servers are saved.
    DnsOption(
        title = "Свой DNS",
        detail = state.prefs.dnsCustom.ifEmpty { "IPv4-адреса через запятую" },
        selected = state.prefs.dns == "custom",
        onClick = {},
    )
}
