/*
 * Draws one journal entry as a row, with a status icon on the left and a column on the right
 * holding the entry's text and its timestamp.
 */
package app.dorlenix.vpn.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dorlenix.vpn.vpn.JournalEntry
import java.text.SimpleDateFormat
import java.util.Date

@Composable
internal fun JournalIconRow(e: JournalEntry) {
    Row(verticalAlignment = Alignment.Top) {
        // The icon and its tint are chosen only by whether kind equals "error". Every other kind,
        // including an unknown one, gets the green check.
        Icon(
            if (e.kind == "error") Icons.Default.Error else Icons.Default.CheckCircle,
            null,
            tint = if (e.kind == "error") Palette.red else Palette.green,
            modifier = Modifier.size(18.dp).padding(top = 2.dp),
        )
        Spacer(Modifier.width(10.dp))
        Column {
            Text(e.text, color = Palette.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // SimpleDateFormat uses the device's default locale and time zone, so month names
            // follow the system language. A new formatter is built on each recomposition.
            Text(SimpleDateFormat("d MMM HH:mm:ss").format(Date(e.time)), color = Palette.muted, fontSize = 11.sp)
        }
    }
}
