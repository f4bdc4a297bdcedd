package app.dorlenix.vpn.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import app.dorlenix.vpn.MainActivity
import app.dorlenix.vpn.R
import app.dorlenix.vpn.session.SessionStore

import hev.htproxy.TProxyService

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Foreground VPN service.
 *
 * On [ACTION_START] it:
 *   1. launches the Xray core (libxray.so) with the config json;
 *   2. waits until the SOCKS inbound (127.0.0.1:10808) is accepting and checks traffic;
 *   3. builds the tun interface via [VpnService.Builder];
 *   4. hands the tun fd to hev tun2socks ([TProxyService]).
 *
 * The foreground notification doubles as the disconnect control and shows live
 * speed while connected.
 *
 * It reconnects itself:
 *  - when the link drops (the core dies or health checks fail) it retries with backoff;
 *  - on a network switch (Wi-Fi ↔ mobile) it tears the core down and reconnects;
 *  - with kill-switch an established tun is kept while it reconnects.
 *
 * The life-cycle logic runs on one worker thread; [wanted] tells whether the
 * tunnel should be up right now.
 */
class DorlenixVpnService : VpnService() {

    companion object {
        const val ACTION_START = "app.dorlenix.vpn.action.START"
        const val ACTION_STOP = "app.dorlenix.vpn.action.STOP"

        /** Restart the last saved connection. */
        const val ACTION_RESTORE = "app.dorlenix.vpn.action.RESTORE"
        const val EXTRA_CONFIG = "xray_config"
        const val EXTRA_SERVER_NAME = "server_name"

        private const val CONFIG_FILE = "xray.json"
        private const val TUNNEL_CONFIG_FILE = "tunnel.yml"
        private const val XRAY_BINARY = "libxray.so"
        private const val CHANNEL_ID = "vpn_status"
        private const val NOTIFICATION_ID = 7

        // Addresses of the tun adapter.
        private const val TUN_IPV4 = "172.19.0.1"
        private const val TUN_IPV6 = "fdfe:dcba:9876::1"
        private const val MTU = 1500

        /** Port of the local SOCKS inbound of the core. */
        private const val LOCAL_SOCKS_PORT = 10808

        private const val SOCKS_WAIT_MS = 8_000L

        /** An empty 204 response used to check the link. */
        private val CHECK_URL: String get() = System.getProperty("dorlenix.check.url", "https://www.gstatic.com/generate_204")
        private const val CHECK_TIMEOUT_MS = 4_000
        private const val HEALTH_TIMEOUT_MS = 6_000

        /** Retry pace in seconds: fast first, then a minute between tries. */
        private val RECONNECT_DELAYS_S = longArrayOf(2, 4, 8, 15, 30, 45, 60, 60)

        /** A dead link shows up after this many failed checks in a row, about a minute. */
        private const val HEALTH_PERIOD_S = 30L
        private const val CHECK_ATTEMPTS = 2

        /** Builds the speed string shown in the notification and everywhere else. */
        fun speedText(bytesPerSecond: Long): String {
            // For example, 100 000 B/s is 800 000 bit/s, shown as "800 Кбит/с"; 500 000 B/s shows
            // "4.0 Мбит/с"; 2 000 000 B/s shows "16 Мбит/с". Locale.ROOT keeps the dot separator
            // on every device locale.
            val bits = bytesPerSecond * 8.0
            return when {
                bits < 1_000_000 -> "${(bits / 1_000).toInt()} Кбит/с"
                bits < 10_000_000 -> "${String.format(Locale.ROOT, "%.1f", bits / 1_000_000)} Мбит/с"
                else -> "${(bits / 1_000_000).toInt()} Мбит/с"
            }
        }
    }

    /** All life-cycle decisions are made here, never on the UI or system callback thread. */
    private val worker = Executors.newSingleThreadScheduledExecutor()

    private lateinit var settings: VpnSettings
    private lateinit var session: SessionStore
    private var connectivity: ConnectivityManager? = null

    @Volatile private var xray: Process? = null
    private var tunnel: ParcelFileDescriptor? = null

    /** hev is only started once a session establishes tun. */
    private var hevRunning = false

    // The current config and server name, reused on every reconnect.
    private var config: String? = null
    private var serverName = ""

    // Life-cycle state.
    /** Tells a deliberate stop apart from the core dying underneath us. */
    @Volatile private var wanted = false
    /** Bumped on every (re)connect and release so events from an old core can be dropped. */
    @Volatile private var generation = 0
    private var attempt = 0
    private var reconnectTask: ScheduledFuture<*>? = null

    private var healthFails = 0
    private var healthTask: ScheduledFuture<*>? = null
    private var statsTask: ScheduledFuture<*>? = null
    private var lastStats: LongArray? = null
    private var lastStatsAt = 0L
    private var notifiedAt = 0L

    @Volatile private var currentNetwork: Network? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onCreate() {
        super.onCreate()
        settings = VpnSettings(this)
        session = SessionStore(this)
        Journal.init(this)
        connectivity = getSystemService(ConnectivityManager::class.java)
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action

        if (action == ACTION_STOP) {
            worker.execute { userStop() }
            // Do not restart after a kill: the user asked to stop.
            return START_NOT_STICKY
        }

        // Go foreground before starting the work.
        goForeground(getString(R.string.app_name), "Подключение…")

        if (action == ACTION_START) {
            val cfg = intent?.getStringExtra(EXTRA_CONFIG)
            val name = intent?.getStringExtra(EXTRA_SERVER_NAME).orEmpty()
            if (cfg.isNullOrEmpty()) {
                VpnController.update(VpnStatus.Error("Нет настроек подключения"))
                stopSelfSafely()
            } else {
                worker.execute { startFresh(cfg, name) }
            }
        } else {
            // Any other start (restore or a restart by the system):
            // reconnect with whatever we saved last.
            val cfg = session.lastTunnelConfig
            if (cfg.isNullOrEmpty()) {
                VpnController.update(VpnStatus.Error("Откройте DORLENIX VPN и подключитесь один раз"))
                stopSelfSafely()
            } else {
                worker.execute { startFresh(cfg, session.lastServerName.orEmpty()) }
            }
        }
        // A system restart delivers a null intent, which takes the saved-config branch above.
        return START_STICKY
    }

    override fun onRevoke() {
        // Another VPN took over or the user disabled it in system settings.
        worker.execute {
            Journal.add("disconnect", "VPN отключён системой или другим VPN-приложением")
            userStop()
        }
    }

    override fun onDestroy() {
        // [wanted] is cleared synchronously, before the queued release runs, so queued core-exit
        // or health events bail out. shutdown() only rejects new tasks; the release queued just
        // above still runs.
        wanted = false
        unregisterNetwork()
        worker.execute { release(keepTunnel = false) }
        worker.shutdown()
        super.onDestroy()
    }

    /** Entry point that brings the link up on the worker thread. */
    private fun startFresh(cfg: String, name: String) {
        wanted = true
        attempt = 0
        cancelReconnect()
        stopMonitors()

        config = cfg
        serverName = name

        // With kill-switch an already-established tun is kept while the link
        // comes back.
        release(keepTunnel = settings.killSwitch && tunnel != null)

        VpnController.update(VpnStatus.Connecting)
        updateNotification("Подключение…", name)

        try {
            bringUp(cfg)
            // Remember what came up: restarts reuse exactly this.
            session.lastTunnelConfig = cfg
            session.lastServerName = name
            settings.wasConnected = true
            onUp(reconnected = false)
        } catch (e: Exception) {
            val title = name.ifEmpty { "Сервер" }
            Journal.add("error", "$title: ${e.message}")
            VpnController.appendLog("Ошибка подключения: ${e.message}")
            // The user attempt failed: do not retry on our own, report and stop.
            wanted = false
            stop(VpnStatus.Error(e.message ?: "Не удалось подключиться"))
        }
    }

    /**
     * Brings the core and the tun up. Used both by the first start and by every
     * reconnect; the difference is only what [tunnel] holds.
     *
     * @throws Exception on any failure; half-opened resources are the caller's
     *   cleanup (everything goes through [release]).
     */
    private fun bringUp(cfg: String) {
        // The new value is captured for this core's log thread. [release] also bumps it, so
        // release followed by bringUp always hands out a fresh one.
        generation++
        val gen = generation

        val configFile = File(filesDir, CONFIG_FILE)
        configFile.writeText(cfg)
        startXray(configFile, gen)
        waitForSocksPort()
        // The port accepting is not enough: prove the server answers over SOCKS.
        verifyTraffic()

        // A non-null [tunnel] here is one kept under kill-switch. hev keeps running on it, and the
        // new core must bind the same SOCKS port for traffic to flow again.
        if (tunnel == null) {
            val tun = establish()
            tunnel = tun
            val tunnelFile = File(filesDir, TUNNEL_CONFIG_FILE)
            tunnelFile.writeText(tunnelYaml())
            // If hev refuses to start, [tunnel] is already set, so the caller's [release] still
            // closes it. [hevRunning] stays false, so no stop call is made for it.
            if (!TProxyService.TProxyStartService(tunnelFile.absolutePath, tun.fd)) {
                throw IOException("Туннель не запустился")
            }
            hevRunning = true
            // A new tun starts fresh counters: drop the previous sample.
            lastStats = null
        }
    }

    /** The link has stood up (first time or after a reconnect). */
    private fun onUp(reconnected: Boolean) {
        attempt = 0
        healthFails = 0
        VpnController.update(VpnStatus.Connected(serverName))
        updateNotification("Подключено", serverName)
        Journal.add(
            if (reconnected) "reconnect" else "connect",
            serverName.ifEmpty { "VPN включён" },
        )
        startMonitors()
    }

    /** Stop requested by the user or the system. */
    private fun userStop() {
        // Computed before [wanted] is cleared, so the disconnect entry is logged only for a
        // session that was active.
        val wasActive = wanted || tunnel != null
        wanted = false
        settings.wasConnected = false
        cancelReconnect()
        stopMonitors()
        if (wasActive) Journal.add("disconnect", "Отключено")
        stop(VpnStatus.Idle)
    }

    /** Final teardown: drops everything, unlike a reconnect it keeps no tun. */
    private fun stop(status: VpnStatus) {
        release(keepTunnel = false)
        VpnController.updateStats(TrafficStats())
        VpnController.update(status)
        unregisterNetwork()
        stopSelfSafely()
    }

    private fun stopSelfSafely() {
        // stopForeground may throw when the service never reached foreground; stopSelf must still
        // run.
        runCatching { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE) }
        stopSelf()
    }

    // --- teardown ---------------------------------------------------------------

    /**
     * Releases the core and (unless asked otherwise) the tun.
     *
     * @param keepTunnel keep the established [tunnel] and hev: with kill-switch a
     *   reconnect must not push traffic onto the real network.
     */
    private fun release(keepTunnel: Boolean) {
        // Invalidate events from the old core.
        generation++

        val process = xray
        xray = null
        process?.destroy()

        if (!keepTunnel) {
            if (hevRunning) {
                // hev is stopped before the tun fd it was handed is closed.
                runCatching { TProxyService.TProxyStopService() }
            }
            hevRunning = false
            tunnel?.close()
            tunnel = null
        }
    }

    // --- reconnection -----------------------------------------------------------

    /**
     * The established link fell: core exit or a dead server.
     *
     * With the kill-switch on, the connection is not stopped even without
     * auto-reconnect; [scheduleReconnect] keeps the tun.
     */
    private fun onDrop(reason: String) {
        // A drop that arrives while a retry is already queued is ignored. A failed health check
        // and the core exiting can both report the same outage, and this stops them from consuming
        // two attempts.
        if (!wanted || reconnectTask != null) return
        Journal.add("error", "Соединение оборвалось: $reason")
        VpnController.appendLog("Обрыв: $reason")

        if (!settings.autoReconnect && !settings.killSwitch) {
            wanted = false
            stop(VpnStatus.Error("Соединение оборвалось: $reason"))
            return
        }
        scheduleReconnect(reason)
    }

    /**
     * Plans the next attempt. The delay grows with every attempt, so a server that
     * is not answering is not hammered every two seconds.
     */
    private fun scheduleReconnect(reason: String, delayMs: Long? = null) {
        stopMonitors()
        // A tun is kept only if one exists; with kill-switch but no tun, nothing is held.
        val keepTunnel = settings.killSwitch && tunnel != null
        release(keepTunnel)

        // Without kill-switch the table allows 8 attempts, about 2+4+8+15+30+45+60+60 = 224 s of
        // waiting, before giving up. With kill-switch the retries never run out.
        if (!settings.killSwitch && attempt >= RECONNECT_DELAYS_S.size) {
            Journal.add("error", "Переподключение не удалось: $reason")
            wanted = false
            stop(
                VpnStatus.Error(
                    "Нет связи с сервером. Проверьте интернет и подключитесь снова.",
                ),
            )
            return
        }

        // The index is clamped, so attempt 0 waits 2 s, attempt 7 waits 60 s, and under
        // kill-switch attempt 20 also waits 60 s. A given [delayMs] replaces the table entry but
        // still counts as an attempt.
        val wait = delayMs ?: RECONNECT_DELAYS_S[minOf(attempt, RECONNECT_DELAYS_S.size - 1)] * 1000L
        attempt++
        VpnController.update(
            VpnStatus.Reconnecting(serverName, attempt, keepTunnel),
        )
        val title = if (keepTunnel) {
            "Переподключение · интернет заблокирован"
        } else {
            "Переподключение…"
        }
        updateNotification(title, "Попытка $attempt · $serverName")

        reconnectTask = worker.schedule({ tryReconnect() }, wait, TimeUnit.MILLISECONDS)
    }

    /** One more try to bring the stored config up. */
    private fun tryReconnect() {
        // This is cleared first so the guards in [onDrop] and [checkHealth] see no pending retry,
        // and so a failed try can schedule the next one.
        reconnectTask = null
        if (!wanted) return
        val cfg = config
        if (cfg == null) {
            stop(VpnStatus.Error("Нет настроек подключения"))
            return
        }

        // No network: go straight to the next attempt.
        if (!hasInternet()) {
            scheduleReconnect("нет сети")
            return
        }

        try {
            bringUp(cfg)
            onUp(reconnected = true)
        } catch (e: Exception) {
            // Keep retrying on the backoff schedule.
            VpnController.appendLog("Переподключение не удалось: ${e.message}")
            scheduleReconnect(e.message ?: "ошибка")
        }
    }

    private fun cancelReconnect() {
        reconnectTask?.cancel(false)
        reconnectTask = null
    }

    private fun hasInternet(): Boolean {
        val cm = connectivity ?: return true
        // Before the callback has reported any network, this falls back to whether an active
        // network exists. A network with no capabilities counts as down.
        val net = currentNetwork ?: return cm.activeNetwork != null
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    // --- monitors ---------------------------------------------------------------

    private fun startMonitors() {
        stopMonitors()
        healthTask = worker.scheduleWithFixedDelay(
            { checkHealth() }, HEALTH_PERIOD_S, HEALTH_PERIOD_S, TimeUnit.SECONDS,
        )
        statsTask = worker.scheduleWithFixedDelay(
            { pollStats() }, 1, 1, TimeUnit.SECONDS,
        )
        registerNetwork()
    }

    private fun stopMonitors() {
        healthTask?.cancel(false)
        statsTask?.cancel(false)
        healthTask = null
        statsTask = null
    }

    /** Periodic proof of life through the tunnel. */
    private fun checkHealth() {
        if (!wanted || xray == null || reconnectTask != null) return
        val alive = runCatching { probe(HEALTH_TIMEOUT_MS) }.getOrDefault(false)
        if (alive) {
            healthFails = 0
            return
        }
        healthFails++
        VpnController.appendLog("Проверка связи не прошла ($healthFails)")
        // With a 30 s period and 2 required failures, a dead link is declared after about 60 s.
        // The counter resets first so the next session starts from zero.
        if (healthFails >= CHECK_ATTEMPTS) {
            healthFails = 0
            onDrop("сервер не отвечает")
        }
    }

    /** Reads the tun counters and pushes the traffic state out. */
    private fun pollStats() {
        if (!hevRunning) return
        val now = System.currentTimeMillis()
        val raw = runCatching { TProxyService.TProxyGetStats() }.getOrNull() ?: return

        // Index 1 is used as sent and index 3 as received; a shorter array reads as zero.
        val tx = raw.getOrElse(1) { 0L }
        val rx = raw.getOrElse(3) { 0L }

        var downSpeed = 0L
        var upSpeed = 0L
        val prev = lastStats
        // The first sample after a new tun only records a baseline, so it shows zero speed. The
        // time check avoids dividing by zero or negative time.
        if (prev != null && now > lastStatsAt) {
            val seconds = (now - lastStatsAt) / 1000.0
            // A counter that goes backwards clamps to 0. For example, 250 000 new bytes over 1.0 s
            // gives 250 000 B/s.
            upSpeed = (tx - prev[0]).coerceAtLeast(0L).let { (it / seconds).toLong() }
            downSpeed = (rx - prev[1]).coerceAtLeast(0L).let { (it / seconds).toLong() }
        }
        lastStats = longArrayOf(tx, rx)
        lastStatsAt = now

        VpnController.updateStats(
            TrafficStats(tx, rx, upSpeed, downSpeed),
        )

        // Refresh the notification at most every three seconds.
        if (now - notifiedAt > 3_000 && VpnController.status.value is VpnStatus.Connected) {
            notifiedAt = now
            updateNotification(
                "Подключено",
                "$serverName · ↓ ${speedText(downSpeed)} ↑ ${speedText(upSpeed)}",
            )
        }
    }

    // --- network picture --------------------------------------------------------

    private fun registerNetwork() {
        if (networkCallback != null) return
        val cm = connectivity ?: return

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                val previous = currentNetwork
                currentNetwork = network
                // Tell the system which network carries the tunnel.
                runCatching { setUnderlyingNetworks(arrayOf(network)) }
                // The first delivery after registration has no previous network, so it does not
                // count as a switch.
                if (previous != null && previous != network) onNetworkSwitched()
            }

            override fun onLost(network: Network) {
                if (network == currentNetwork) {
                    // The default network is gone: no underlying network for now.
                    runCatching { setUnderlyingNetworks(null) }
                }
            }
        }
        // If registration throws, [networkCallback] stays null, so the next [startMonitors] tries
        // again.
        runCatching {
            cm.registerDefaultNetworkCallback(callback)
            networkCallback = callback
        }
    }

    private fun unregisterNetwork() {
        val callback = networkCallback ?: return
        networkCallback = null
        currentNetwork = null
        runCatching { connectivity?.unregisterNetworkCallback(callback) }
    }

    /**
     * The default network changed while we are connected (Wi-Fi ↔ mobile). The old
     * core still holds sockets made on the previous network: rebuild the link.
     */
    private fun onNetworkSwitched() {
        worker.execute {
            if (!wanted) return@execute
            // Only an established session is rebuilt.
            if (VpnController.status.value !is VpnStatus.Connected) return@execute
            Journal.add("info", "Сеть сменилась, переподключаемся")
            stopMonitors()
            // A network switch must not use up the retry budget.
            attempt = 0
            // Short delay to let the new network settle.
            scheduleReconnect("сеть сменилась", delayMs = 500)
        }
    }

    // --- Xray core --------------------------------------------------------------

    private fun startXray(configFile: File, gen: Int) {
        val binary = File(applicationInfo.nativeLibraryDir, XRAY_BINARY)
        if (!binary.exists()) {
            throw IOException("В приложении нет ядра Xray для этого процессора")
        }

        // stderr is merged so one reader streams the whole core log.
        val process = ProcessBuilder(binary.absolutePath, "run", "-c", configFile.absolutePath)
            .directory(filesDir)
            .redirectErrorStream(true)
            .start()
        xray = process

        // Stream the core log into the session log.
        Thread({
            runCatching {
                process.inputStream.bufferedReader().useLines { lines ->
                    lines.forEach { VpnController.appendLog(it) }
                }
            }
            // After onDestroy the worker rejects tasks, and shutdown() may come between any check
            // and execute(): a rejected task is dropped, as the core's end then needs no handling.
            runCatching {
                worker.execute {
                    // A core we stopped ourselves, or one that a reconnect already
                    // replaced, must not initiate anything.
                    if (gen != generation || xray !== process || !wanted) return@execute
                    xray = null
                    // A core that exits before Connected only clears [xray] here; the startup checks
                    // then see it and throw.
                    if (VpnController.status.value is VpnStatus.Connected) {
                        onDrop("ядро Xray остановилось")
                    }
                }
            }
        }, "xray-log").apply {
            isDaemon = true
            start()
        }
    }

    /** Xray takes a moment to bind the port; wait until it accepts connections. */
    private fun waitForSocksPort() {
        // Each pass takes up to 300 ms to connect plus 200 ms of sleep, so 8 s allows roughly 16
        // tries.
        val deadline = System.currentTimeMillis() + SOCKS_WAIT_MS
        while (System.currentTimeMillis() < deadline) {
            val process = xray
            if (process == null || !process.isAlive) {
                throw IOException("Ядро Xray не запустилось, смотрите журнал")
            }
            try {
                Socket().use { it.connect(InetSocketAddress("127.0.0.1", LOCAL_SOCKS_PORT), 300) }
                return
            } catch (ignored: IOException) {
                Thread.sleep(200)
            }
        }
        throw IOException("Ядро Xray не открыло локальный порт")
    }

    /**
     * Proves the link with a real HTTPS request through the SOCKS inbound.
     *
     * The SOCKS port accepting connections only means Xray is running; a response
     * from [CHECK_URL] means the server passes traffic.
     */
    private fun probe(timeoutMs: Int): Boolean {
        val socks = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", LOCAL_SOCKS_PORT))
        val connection = URL(CHECK_URL).openConnection(socks) as HttpURLConnection
        connection.connectTimeout = timeoutMs
        connection.readTimeout = timeoutMs
        // Redirects are not followed; any 2xx or 3xx counts as the link passing traffic.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        return try {
            // A failed connection throws IOException. [checkHealth] turns that into false, and
            // [verifyTraffic] keeps it as the last error.
            val code = connection.responseCode
            code in 200..399
        } finally {
            connection.disconnect()
        }
    }

    /** Initial smoke check: a few tries right after the core came up. */
    private fun verifyTraffic() {
        var lastError: IOException? = null
        repeat(CHECK_ATTEMPTS) {
            val process = xray
            if (process == null || !process.isAlive) {
                throw IOException("Ядро Xray остановилось, смотрите журнал")
            }
            try {
                // The non-local return exits [verifyTraffic] on the first success.
                if (probe(CHECK_TIMEOUT_MS)) return
            } catch (e: IOException) {
                lastError = e
            }
        }
        // The message is empty when every probe got a response outside 200..399 instead of an
        // exception.
        VpnController.appendLog("Проверка трафика не прошла: ${lastError?.message.orEmpty()}")
        throw IOException("Сервер не пропускает трафик")
    }

    // --- tun interface ----------------------------------------------------------

    private fun establish(): ParcelFileDescriptor {
        val builder = Builder()
            .setSession(getString(R.string.app_name))
            .setMtu(MTU)
            .addAddress(TUN_IPV4, 30)
            .addRoute("0.0.0.0", 0)
            .addAddress(TUN_IPV6, 126)
            .addRoute("::", 0)
            .setConfigureIntent(openAppIntent())

        settings.dnsServers.forEach { builder.addDnsServer(it) }

        // Keep our own traffic off the tunnel so the link over the VPN cannot loop.
        builder.addDisallowedApplication(packageName)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }

        // establish() returns null when the app is not prepared for VPN or has lost the
        // permission.
        return builder.establish()
            ?: throw IOException("Система не разрешила VPN")
    }

    private fun tunnelYaml(): String = """
        |tunnel:
        |  name: tun0
        |  mtu: $MTU
        |  ipv4: $TUN_IPV4
        |  ipv6: '$TUN_IPV6'
        |socks5:
        |  port: $LOCAL_SOCKS_PORT
        |  address: 127.0.0.1
        |  udp: 'udp'
        |misc:
        |  log-level: warn
    """.trimMargin()

    // --- notification -----------------------------------------------------------

    private fun createChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Состояние VPN",
            NotificationManager.IMPORTANCE_LOW,
        )
        channel.description = "Подключение, скорость и кнопка «Отключить»"
        channel.setShowBadge(false)
        manager.createNotificationChannel(channel)
    }

    private fun openAppIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        return PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun buildNotification(title: String, text: String): Notification {
        // Stop action for the "Отключить" button.
        val stopIntent = PendingIntent.getService(
            this,
            1,
            Intent(this, DorlenixVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_vpn)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(openAppIntent())
            .addAction(0, "Отключить", stopIntent)
            .build()
    }

    private fun goForeground(title: String, text: String) {
        // API 34 requires a foreground service type; earlier levels pass 0.
        val types = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        } else {
            0
        }
        // A failure to go foreground is logged, not fatal.
        runCatching {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(title, text), types)
        }.onFailure { VpnController.appendLog("Уведомление не показано: ${it.message}") }
    }

    private fun updateNotification(title: String, text: String) {
        runCatching {
            getSystemService(NotificationManager::class.java)
                .notify(NOTIFICATION_ID, buildNotification(title, text))
        }
    }
}
