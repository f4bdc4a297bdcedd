/*
 * Checks that VpnSettings.parseCustom splits a custom DNS list on commas and whitespace and keeps
 * only well-formed IPv4 addresses, in order.
 */
package app.dorlenix.vpn.vpn

import org.junit.Assert.assertEquals
import org.junit.Test

class VpnSettingsTest {
    @Test
    fun customListKeepsOnlyValidIpv4Addresses() {
        assertEquals(
            listOf("1.1.1.1", "9.9.9.9", "8.8.4.4"),
            VpnSettings.parseCustom(" 1.1.1.1, 9.9.9.9 256.1.1.1,abc, 8.8.8 1.2.3.4.5 -1.2.3.4,8.8.4.4"),
        )
        assertEquals(emptyList<String>(), VpnSettings.parseCustom("dns.example.net, ::1"))
    }
}
