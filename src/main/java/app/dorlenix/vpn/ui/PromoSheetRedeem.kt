/*
 * Redeems a promo code. On success it stores the model's result and clears the typed code; on
 * failure it stores a message.
 */
package app.dorlenix.vpn.ui

import androidx.compose.runtime.MutableState

internal suspend fun redeemPromoAndReset(model: AppViewModel, value: String, result: MutableState<String?>, code: MutableState<String>, failure: MutableState<String?>, busy: MutableState<Boolean>) {
    runCatching { model.redeemPromo(value) }.onSuccess { result.value = it; code.value = "" }
        .onFailure { failure.value = model.messageFor(it) }
    // busy is cleared after either outcome.
    busy.value = false
}
