package app.dorlenix.vpn.vpn

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The app's side of [DorlenixVpnService]: sends it commands and holds what it reports (status,
 * traffic and the core log) for the UI.
 */
object VpnController {
    private const val LOG_MAX = 300

    private val statusFlow = MutableStateFlow<VpnStatus>(VpnStatus.Idle)
    val status: StateFlow<VpnStatus> = statusFlow.asStateFlow()

    private val statsFlow = MutableStateFlow(TrafficStats())
    val stats: StateFlow<TrafficStats> = statsFlow.asStateFlow()

    private val logFlow = MutableStateFlow<List<String>>(emptyList())

    /** The core's last log lines, oldest first. */
    val log: StateFlow<List<String>> = logFlow.asStateFlow()

    fun update(status: VpnStatus) {
        statusFlow.value = status
    }

    fun updateStats(stats: TrafficStats) {
        statsFlow.value = stats
    }

    @Synchronized
    fun appendLog(line: String) {
        logFlow.value = (logFlow.value + line).takeLast(LOG_MAX)
    }

    fun connect(context: Context, config: String, serverName: String) {
        ContextCompat.startForegroundService(
            context,
            intent(context, DorlenixVpnService.ACTION_START)
                .putExtra(DorlenixVpnService.EXTRA_CONFIG, config)
                .putExtra(DorlenixVpnService.EXTRA_SERVER_NAME, serverName),
        )
    }

    /** The stop goes through startService: the service does not go foreground for it. */
    fun disconnect(context: Context) {
        context.startService(intent(context, DorlenixVpnService.ACTION_STOP))
    }

    /** Brings the last saved connection back up. */
    fun restore(context: Context) {
        ContextCompat.startForegroundService(context, intent(context, DorlenixVpnService.ACTION_RESTORE))
    }

    private fun intent(context: Context, action: String) =
        Intent(context, DorlenixVpnService::class.java).setAction(action)
}
