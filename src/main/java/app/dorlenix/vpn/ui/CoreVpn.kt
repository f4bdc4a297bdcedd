package app.dorlenix.vpn.ui

import app.dorlenix.vpn.vpn.VpnController

/** What the app knows of the Xray core it runs. */
object CoreVpn {
    /** The version from the core's start line ("Xray 1.8.24 (…"), or a dash before a start. */
    fun versionInfo(): String =
        VpnController.log.value.firstOrNull { it.startsWith("Xray ") }?.substringBefore(" (") ?: "—"
}
