/*
 * Saves a name through the model and closes the sheet only when the save succeeds.
 */
package app.dorlenix.vpn.ui

import androidx.compose.runtime.MutableState

internal suspend fun saveNameAndDismiss(model: AppViewModel, value: String, onDismiss: () -> Unit, failure: MutableState<String?>, saving: MutableState<Boolean>) {
    runCatching { model.saveName(value) }.onSuccess { onDismiss() }.onFailure {
        // On failure the sheet stays open and shows the message. Saving is cleared so the user can
        // retry.
        failure.value = model.messageFor(it); saving.value = false
    }
}
