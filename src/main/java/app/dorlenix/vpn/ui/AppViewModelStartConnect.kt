/*
 * Runs the connect loop that startConnect launches: candidates are tried in the order
 * LatencyProbe.rank returns, each through attempt, until one connects or one aborts. The function
 * is an extension of AppViewModel so it can use the internal _state, attempt and connectionLabel.
 * It runs as connectJob, so disconnect cancels it at attempt's suspension points and the final
 * update never runs.
 */
package app.dorlenix.vpn.ui

import app.dorlenix.vpn.ui.AppViewModel.Attempt
import app.dorlenix.vpn.vpn.LatencyProbe
import app.dorlenix.vpn.vpn.VlessServer
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.startConnectAttempts(candidates: List<VlessServer>, startedAt: Long) {
    var success: VlessServer? = null
    var abortText: String? = null

    // Перебираем серверы в порядке LatencyProbe.rank; успех или отмена завершают перебор.
    loop@ for (server in LatencyProbe.rank(candidates)) {
        // The phase moves to CONNECTING as each server is tried.
        _state.update { it.copy(phase = ConnectPhase.CONNECTING) }
        when (val result = attempt(server)) {
            Attempt.Connected -> { success = server; break@loop }
            is Attempt.Aborted -> { abortText = result.text; break@loop }
            Attempt.Failed -> { /* следующий сервер */ }
        }
    }
    // Минимальная длительность фазы «Подключение».
    val minMs = 0L
    val elapsed = System.currentTimeMillis() - startedAt
    val wait = (minMs - elapsed).coerceAtLeast(0L)
    delay(wait)
    // On success the label of the server that connected is shown. Otherwise the abort text is
    // shown, or the generic text when every server failed or the ranked list was empty.
    _state.update {
        if (success != null) it.copy(
            phase = ConnectPhase.IDLE,
            activeServerName = connectionLabel(success)
        ) else it.copy(
            phase = ConnectPhase.IDLE,
            message = abortText ?: "Не удалось подключиться. Попробуйте ещё раз или выберите другой сервер."
        )
    }
}
