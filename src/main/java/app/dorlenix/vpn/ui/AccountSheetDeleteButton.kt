/*
 * Confirmation button that launches account deletion in the caller's scope and reports the outcome
 * through state shared with the delete card.
 */
package app.dorlenix.vpn.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AccountSheetDeleteButton(scope: CoroutineScope, model: AppViewModel, confirmDelete: MutableState<Boolean>, deleting: MutableState<Boolean>, failure: MutableState<String?>) {
    // The confirmation is closed and deleting is set before the launch, which disables the card at
    // once. Any earlier failure is also cleared.
    TextButton(onClick = {
                confirmDelete.value = false; deleting.value = true; failure.value = null
                scope.launch { runCatching { model.deleteAccount() }.onFailure {
                    // Only a failure resets deleting, so the card can be tapped again. After a
                    // success deleting stays true.
                    failure.value = model.messageFor(it); deleting.value = false
                } }
            }) { Text("Удалить навсегда", color = Color(0xFFFFB4B4)) }
}
