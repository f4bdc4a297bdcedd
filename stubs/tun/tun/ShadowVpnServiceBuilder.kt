/*
 * STAND-IN for the tun device, which Robolectric does not have: a shadow of VpnService.Builder
 * (registered in robolectric.properties). It records what the VPN service asks for (session, MTU,
 * addresses, routes, DNS servers, apps left out) and establish() hands out a descriptor of a
 * file, [device], as the tun: what is appended to that file is what the apps send into the tunnel.
 * (Robolectric's pipes have no real descriptor number, which the tunnel library needs.)
 */
package tun

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var real: VpnService.Builder

    // Named apart from the Builder's setters, which the shadow's own methods must be alone to match.
    var sessionName: String? = null
    var mtuSize = 0
    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()
    val disallowedApps = mutableListOf<String>()
    var device: File? = null

    @Implementation
    fun setSession(session: String): VpnService.Builder = real.also { sessionName = session }

    @Implementation
    fun setMtu(mtu: Int): VpnService.Builder = real.also { mtuSize = mtu }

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
        val file = File.createTempFile("tun", ".device").apply { deleteOnExit() }
        device = file
        last = this
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        /** The builder of the last tun that was established. */
        @Volatile
        var last: ShadowVpnServiceBuilder? = null
    }
}
