package app.dorlenix.vpn.vpn

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/** Orders servers by how fast a TCP connection to them opens. */
object LatencyProbe {
    private const val TIMEOUT_MS = 1_500

    /** Fastest first; unreachable servers go last, in their given order. */
    suspend fun rank(candidates: List<VlessServer>): List<VlessServer> = withContext(Dispatchers.IO) {
        val times = coroutineScope { candidates.map { async { connectTime(it) } }.awaitAll() }
        candidates.zip(times).sortedWith(compareBy(nullsLast()) { it.second }).map { it.first }
    }

    /** Nanoseconds until the connection opened, or null when it did not. */
    private fun connectTime(server: VlessServer): Long? = runCatching {
        Socket().use { socket ->
            val start = System.nanoTime()
            socket.connect(InetSocketAddress(server.host, server.port), TIMEOUT_MS)
            System.nanoTime() - start
        }
    }.getOrNull()
}
