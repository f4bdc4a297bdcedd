/*
 * Connection preferences with defaults. dnsTitle is recomputed on each read from dns and dnsCustom
 * through VpnSettings.titleFor.
 */
package app.dorlenix.vpn.ui

import app.dorlenix.vpn.vpn.VpnSettings

data class VpnPrefs(
    val killSwitch: Boolean = false,
    val autoReconnect: Boolean = true,
    val connectOnLaunch: Boolean = false,
    val connectOnBoot: Boolean = false,
    val dns: String = "cloudflare",
    val dnsCustom: String = "",
) {
    val dnsTitle: String get() = VpnSettings.titleFor(dns, dnsCustom)
}
