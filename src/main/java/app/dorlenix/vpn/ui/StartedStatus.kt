/*
 * Suspends until the tunnel status is Connecting or Connected and returns that first match.
 */
package app.dorlenix.vpn.ui

import app.dorlenix.vpn.vpn.VpnStatus

import kotlinx.coroutines.flow.first

internal class StartedStatus(private val model: AppViewModel) {
    suspend fun awaitStatus(): VpnStatus {
        return model.vpnStatus.first { it is VpnStatus.Connecting || it is VpnStatus.Connected }
    }
}
