/*
 * Fetches IP info, turning any thrown failure into a null result.
 */
package app.dorlenix.vpn.ui

internal class RefreshIpInfo(private val model: AppViewModel, private val viaVpn: Boolean) {
    suspend fun fetch(): IpInfo? = runCatching { model.fetchIp(viaVpn) }.getOrNull()
}
