/*
 * Shows the journal as a sheet, with a header and a status chip. A switch picks between two lists,
 * both in a scrollable card capped at 380 dp. The switch state lives only in this composable. Both
 * lists and the clear action come from the caller and the view model, so the sheet keeps no
 * journal data of its own.
 */
package app.dorlenix.vpn.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dorlenix.vpn.vpn.JournalEntry

@Composable
internal fun JournalSheet(coreLog: List<String>, entries: List<JournalEntry>, viewModel: AppViewModel) {
    // The state is held only by remember, so the switch returns to the plain event list whenever
    // the sheet leaves composition.
    var technical by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Журнал", color = Palette.text, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        // The whole line is skipped while version is empty, so CoreVpn.versionInfo() is called
        // only when there is an app version to show.
        if (viewModel.version.isNotEmpty()) Text(
            "${viewModel.version}  ·  ядро: ${CoreVpn.versionInfo()}",
            color = Palette.muted, fontSize = 12.sp,
        )
        // The weighted spacer takes the free width, pushing the switch and its label to the right
        // edge and leaving the chip on the left.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            MiniChip(viewModel.tunnelEvent, Palette.cardHigh)
            Spacer(Modifier.weight(1f))
            Switch(
                checked = technical,
                onCheckedChange = { technical = it },
                thumbContent = { Icon(Icons.Default.Build, null, modifier = Modifier.size(12.dp)) },
                colors = SwitchDefaults.colors(checkedThumbColor = Palette.red, checkedTrackColor = Palette.red.copy(alpha = 0.4f)),
            )
            Spacer(Modifier.width(6.dp))
            Text("Технические", color = Palette.muted, fontSize = 12.sp)
        }
        DorlenixCard {
            // Turning the switch on shows the raw core log lines. Turning it off shows the journal
            // entries.
            if (technical) {
                // Newest core log lines first
                LazyColumn(modifier = Modifier.heightIn(max = 380.dp)) {
                    // reversed() builds a new list on every recomposition and leaves the caller's
                    // list unchanged. A line is tinted red when it contains the quoted token
                    // "error" anywhere, not just as a key.
                    items(coreLog.reversed()) { line ->
                        Text(
                            jsonPretty(line),
                            color = if (line.contains("\"error\"")) Palette.red else Palette.muted,
                            fontSize = 11.sp, fontFamily = FontFamily.Monospace,
                            modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                        )
                    }
                }
                // With an empty list the LazyColumn takes no height, so only this message appears
                // in the card.
                if (coreLog.isEmpty()) Text("Пусто. Подключитесь, чтобы увидеть записи ядра.", color = Palette.muted, fontSize = 13.sp)
            } else {
                LazyColumn(
                    modifier = Modifier.heightIn(max = 380.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Entries are reversed the same way, so the last element of the list is drawn
                    // first, at the top.
                    items(entries.reversed()) { e -> JournalRow(e) }
                }
                if (entries.isEmpty()) Text("Событий пока нет", color = Palette.muted, fontSize = 13.sp)
            }
        }
        // The button passes a reference to clearJournal. The sheet changes only when the caller
        // passes it new lists.
        TextButton(
            onClick = viewModel::clearJournal,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        ) { Text("Очистить журнал", color = Palette.red, fontWeight = FontWeight.Bold) }
    }
}
