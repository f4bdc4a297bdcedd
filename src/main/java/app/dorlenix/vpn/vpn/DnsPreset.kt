/*
 * Named DNS choice that pairs an id and title with server addresses.
 */
package app.dorlenix.vpn.vpn

data class DnsPreset(val id: String, val title: String, val servers: List<String>)
