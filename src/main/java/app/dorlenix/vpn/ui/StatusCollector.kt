package app.dorlenix.vpn.ui

import app.dorlenix.vpn.vpn.VpnStatus

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// Collects tunnel status changes to sync connection time and refresh IP on transitions.
internal class StatusCollector(private val model: AppViewModel) : FlowCollector<VpnStatus> {
    private var previous: VpnStatus? = null

    override suspend fun emit(status: VpnStatus) {
        model._state.update { now ->
            val connected = status is VpnStatus.Connected
            // Keeps the existing start time while connected; cleared in any other state.
            now.copy(
                connectedSince = if (connected) now.connectedSince ?: System.currentTimeMillis() else null,
            )
        }
        // The first status always counts as a change. Only the status class is compared, so a
        // Connected followed by another Connected is not a change.
        val changed = previous == null || previous!!::class != status::class
        if (status is VpnStatus.Connected || status is VpnStatus.Idle || status is VpnStatus.Error) {
            // The IP is refreshed only on reaching Connected, Idle or Error, and only when the
            // kind of status changed.
            if (changed) model.refreshIp()
        }
        // This is updated for every status, including intermediate ones, so Connected → Connecting
        // → Connected refreshes again.
        previous = status
    }
}
