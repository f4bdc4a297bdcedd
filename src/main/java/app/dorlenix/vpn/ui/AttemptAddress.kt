/*
 * Resolves the server's host name to a numeric IP address string.
 */
package app.dorlenix.vpn.ui

import app.dorlenix.vpn.vpn.VlessServer

import java.net.InetAddress

internal class AttemptAddress(private val server: VlessServer) {
    fun resolve(): String = InetAddress.getByName(server.host).hostAddress
}
