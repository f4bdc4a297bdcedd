/*
 * Draws the delete-account row of the account sheet: a full-width pill-shaped card followed by a
 * small muted caption, both emitted into the caller's column. Tapping the card only sets
 * confirmDelete to true, so a separate confirmation can act on it. While deleting is true the card
 * ignores taps, which keeps a deletion that is already running from being requested again. The
 * caller owns both states: this code reads deleting and writes confirmDelete.
 */
package app.dorlenix.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.AccountSheetCardContent(deleting: MutableState<Boolean>, confirmDelete: MutableState<Boolean>) {
        // RoundedCornerShape(50) is a percentage, so the corners take half the height and the card
        // becomes a pill. Clip comes before background so the fill follows that shape, and
        // clickable comes before padding so the whole padded area responds to taps.
        Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(50)).background(Palette.cardHigh)
            .clickable(enabled = !deleting.value) { confirmDelete.value = true }
            .padding(horizontal = 0.dp, vertical = 16.dp),
            contentAlignment = Alignment.Center) {
            Text("Удалить аккаунт", color = Palette.coral, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        // The caption sits below the card in the smaller muted style.
        Text("Вход по почте, паролю и Google будет отключён. Подписка и история платежей останутся в системе для учёта. Действие необратимо.",
            color = Palette.muted, fontSize = 12.sp)
}
