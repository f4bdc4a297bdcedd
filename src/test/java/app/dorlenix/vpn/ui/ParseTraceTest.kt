/*
 * Checks parseTrace. It must read ip and loc by key in any order, even with spaces around '='. An
 * empty loc becomes null, and text with no ip key gives null.
 */
package app.dorlenix.vpn.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ParseTraceTest {
    @Test
    fun readsIpAndLocationByKeyInAnyOrder() {
        assertEquals("203.0.113.7" to "NL", parseTrace("fl=1\nloc=NL\nvisit_scheme=https\nip = 203.0.113.7\n"))
        assertEquals("198.51.100.2" to null, parseTrace("ip=198.51.100.2\nloc=\n"))
    }

    @Test
    fun noIpGivesNull() {
        assertNull(parseTrace("loc=DE\n=ip\n"))
        assertNull(parseTrace("<html>blocked</html>"))
    }
}
