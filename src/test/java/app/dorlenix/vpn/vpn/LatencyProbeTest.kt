/*
 * Checks that LatencyProbe.rank puts a server whose port accepts connections first. Servers on
 * closed ports follow in the order they were given.
 */
package app.dorlenix.vpn.vpn

import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class LatencyProbeTest {
    private fun server(name: String, port: Int) = VlessServer(uuid = "id", host = "127.0.0.1", port = port, name = name)

    /** A port that was just free and is closed again: nothing answers there. */
    private fun closedPort() = ServerSocket(0).use { it.localPort }

    @Test
    fun reachableServersComeBeforeUnreachableOnesWhichKeepTheirOrder() = runBlocking {
        ServerSocket(0).use { open ->
            val downA = server("down A", closedPort())
            val up = server("up", open.localPort)
            val downB = server("down B", closedPort())
            // The input downA, up, downB must become up, downA, downB: only the reachable server
            // moves.
            assertEquals(listOf(up, downA, downB), LatencyProbe.rank(listOf(downA, up, downB)))
        }
    }
}
