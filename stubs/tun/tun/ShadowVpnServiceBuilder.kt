/*
 * STAND-IN for the tun device, which Robolectric does not have: a shadow of VpnService.Builder
 * (registered in robolectric.properties). It records what the VPN service asks for (session, MTU,
 * addresses, routes, DNS servers, apps left out) and establish() hands out the read end of a pipe
 * as the tun descriptor. Its write end, [device], is the device side: what is written there is
 * what the apps send into the tunnel.
 */
package tun

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var real: VpnService.Builder

    var session: String? = null
    var mtu = 0
    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()
    val disallowedApps = mutableListOf<String>()
    var device: ParcelFileDescriptor? = null

    @Implementation
    fun setSession(session: String): VpnService.Builder = real.also { this.session = session }

    @Implementation
    fun setMtu(mtu: Int): VpnService.Builder = real.also { this.mtu = mtu }

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = real.also { addresses += "$address/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = real.also { routes += "$address/$prefixLength" }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = real.also { dnsServers += address }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = real.also { disallowedApps += packageName }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val (tun, deviceEnd) = ParcelFileDescriptor.createPipe()
        device = deviceEnd
        last = this
        return tun
    }

    companion object {
        /** The builder of the last tun that was established. */
        @Volatile
        var last: ShadowVpnServiceBuilder? = null
    }
}
