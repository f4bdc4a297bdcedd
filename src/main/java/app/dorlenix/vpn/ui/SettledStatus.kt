/*
 * Suspends until the tunnel status first becomes Connected, Error or Idle and returns it, skipping
 * any other states.
 */
package app.dorlenix.vpn.ui

import app.dorlenix.vpn.vpn.VpnStatus

import kotlinx.coroutines.flow.first

internal class SettledStatus(private val model: AppViewModel) {
    suspend fun awaitStatus(): VpnStatus {
        // Stops at Connected, Error or Idle.
        return model.vpnStatus.first { it is VpnStatus.Connected || it is VpnStatus.Error || it is VpnStatus.Idle }
    }
}
