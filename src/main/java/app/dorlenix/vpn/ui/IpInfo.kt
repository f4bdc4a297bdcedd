/*
 * Holds an IP address, an optional country and a VPN flag.
 */
package app.dorlenix.vpn.ui

data class IpInfo(val ip: String, val country: String?, val viaVpn: Boolean)
