package app.dorlenix.vpn.ui

import app.dorlenix.vpn.vpn.VpnStatus

import kotlinx.coroutines.flow.first

internal class AttemptStatus(private val model: AppViewModel) {
    /**
     * Resumes on the first matching emission and stops collecting after it.
     */
    suspend fun awaitStatus(): VpnStatus {
        // Waits until the tunnel is idle or has failed.
        return model.vpnStatus.first { it is VpnStatus.Idle || it is VpnStatus.Error }
    }
}
