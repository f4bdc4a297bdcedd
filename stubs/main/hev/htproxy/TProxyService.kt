/*
 * Stand-in for hev-socks5-tunnel's TProxyService, a native library (libhev-socks5-tunnel.so) that
 * can't be had here. It keeps the calls the VPN service makes: start on a tun descriptor with a
 * config file, stop, and the traffic counters. It reads what the tun delivers and counts it as
 * sent (one read is one packet); it writes nothing back, so the received counters stay at zero.
 */
package hev.htproxy

import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import kotlin.concurrent.thread

object TProxyService {
    @Volatile
    private var running = false

    /** tx packets, tx bytes, rx packets, rx bytes: the order the service reads. */
    private val stats = LongArray(4)

    /** False when the config file or the descriptor is missing, as the library refuses them. */
    @JvmStatic
    @Synchronized
    fun TProxyStartService(configPath: String, fd: Int): Boolean {
        if (fd < 0 || !File(configPath).canRead()) return false
        stats.fill(0)
        running = true
        val descriptor = FileDescriptor()
        FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }.setInt(descriptor, fd)
        thread(isDaemon = true, name = "tproxy") {
            val input = FileInputStream(descriptor)
            val buffer = ByteArray(65536)
            while (true) {
                val read = runCatching { input.read(buffer) }.getOrDefault(-2)
                // -1: nothing more yet on a device that is not a real tun; an error: it was closed.
                if (read == -2 || (read == -1 && !running)) break
                if (read == -1) {
                    Thread.sleep(50)
                    continue
                }
                synchronized(this) {
                    stats[0]++
                    stats[1] += read.toLong()
                }
            }
        }
        return true
    }

    @JvmStatic
    @Synchronized
    fun TProxyStopService() {
        running = false
    }

    /** Null while stopped. */
    @JvmStatic
    @Synchronized
    fun TProxyGetStats(): LongArray? = if (running) stats.copyOf() else null
}
