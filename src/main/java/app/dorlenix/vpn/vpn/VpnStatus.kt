package app.dorlenix.vpn.vpn

/** State of the tunnel as the service reports it. */
sealed interface VpnStatus {
    data object Idle : VpnStatus
    data object Connecting : VpnStatus
    data class Connected(val name: String) : VpnStatus

    /** [blocked]: kill switch keeps the tun up, so traffic stays closed while reconnecting. */
    data class Reconnecting(val name: String, val attempt: Int, val blocked: Boolean) : VpnStatus
    data class Error(val message: String) : VpnStatus
}
