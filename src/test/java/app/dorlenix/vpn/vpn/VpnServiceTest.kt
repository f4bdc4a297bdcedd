/*
 * Runs the VPN service under Robolectric with the app's UI on top. VpnHost holds the service, and
 * host.pump is called on each poll while Compose waits. Each test starts from a paid demo account
 * and an empty Journal. Setting the dorlenix.check.url property to a missing path makes the
 * traffic check fail. Status is read from VpnController, the tun settings from
 * ShadowVpnServiceBuilder.last, and the notification from the notification manager under id 7.
 */
package app.dorlenix.vpn.vpn

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import androidx.test.core.app.ActivityScenario
import app.dorlenix.vpn.MainActivity
import app.dorlenix.vpn.session.SessionStore
import app.dorlenix.vpn.ui.AppViewModel
import app.dorlenix.vpn.ui.bytesText
import java.io.FileOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import android.net.NetworkCapabilities
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import app.dorlenix.vpn.VpnHost
import app.dorlenix.vpn.awaitStatus
import app.dorlenix.vpn.launchApp
import app.dorlenix.vpn.model
import app.dorlenix.vpn.payForTest
import app.dorlenix.vpn.shutDown
import app.dorlenix.vpn.signInDemo
import app.dorlenix.vpn.startStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tun.ShadowVpnServiceBuilder

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1800dp")
class VpnServiceTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val server = startStandIn()
    private lateinit var host: VpnHost

    @Before
    fun subscribe() {
        host = VpnHost()
        // signInDemo's result is passed to payForTest, so each test connects with an active
        // subscription.
        server.payForTest(server.signInDemo())
        // Journal is shared state. Clearing it lets last() and the filters below see only this
        // test's entries.
        Journal.clear()
    }

    @After
    fun stop() {
        host.shutDown()
        server.shutDown()
    }

    private fun notification() = shadowOf(
        ApplicationProvider.getApplicationContext<Application>().getSystemService(NotificationManager::class.java),
    ).getNotification(7)

    /**
     * Matches text by substring and pumps the host on each poll, for up to ten seconds.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        host.pump()
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun connectShowsProtectedAndTheNotificationAndBothWaysDisconnect() {
        launchApp().use { scenario ->
            compose.waitUntil(10_000) { scenario.model().state.value.groups.isNotEmpty() }
            compose.onNodeWithText("Подключиться").performScrollTo().performClick()
            compose.awaitStatus(host) { it is VpnStatus.Connected }
            waitFor("Защищено")
            val label = scenario.model().state.value.activeServerName!!
            waitFor(label)
            // 00:00:0 matches any timer reading from 00:00:00 to 00:00:09, so it checks that the
            // session clock started near zero.
            waitFor("00:00:0")
            compose.waitUntil(5_000) { Journal.entries.value.last().kind == "connect" }

            val builder = ShadowVpnServiceBuilder.last!!
            // The tun must get one IPv4 /30 and one IPv6 /126 address and the two DNS servers. It
            // must exclude the app's own package and use an MTU of 1500.
            assertEquals(listOf("172.19.0.1/30", "fdfe:dcba:9876::1/126"), builder.addresses)
            assertEquals(listOf("1.1.1.1", "1.0.0.1"), builder.dnsServers)
            assertEquals(listOf("app.dorlenix.vpn"), builder.disallowedApps)
            assertEquals("DORLENIX VPN" to 1500, builder.sessionName to builder.mtuSize)

            assertEquals("Подключено", notification().extras.getString("android.title"))
            compose.onNodeWithText("Отключиться").performScrollTo().performClick()
            compose.awaitStatus(host) { it is VpnStatus.Idle }
            waitFor("Не подключено")

            compose.onNodeWithText("Подключиться").performScrollTo().performClick()
            compose.awaitStatus(host) { it is VpnStatus.Connected }
            // The notification must carry exactly one Отключить action, and sending its
            // PendingIntent must end the session just as the button does.
            val stop = notification().actions.single { it.title == "Отключить" }
            stop.actionIntent.send()
            compose.awaitStatus(host) { it is VpnStatus.Idle }
            assertEquals("disconnect", Journal.entries.value.last().kind)
        }
    }

    @Test
    fun serversFailingTheTrafficCheckAreEachTriedThenReported() {
        // The check URL points at a missing path on the server, so every server fails the traffic
        // check while connecting.
        System.setProperty("dorlenix.check.url", server.baseUrl + "/no-such-check")
        launchApp().use { scenario ->
            compose.waitUntil(10_000) { scenario.model().state.value.groups.isNotEmpty() }
            compose.onNodeWithText("Подключиться").performScrollTo().performClick()
            waitFor("Не удалось подключиться. Попробуйте ещё раз или выберите другой сервер.")
            val tried = Journal.entries.value.filter { it.kind == "error" }.map { it.text }
            // Three error entries are expected, one for each server tried, and each must end with
            // the traffic-check reason.
            assertEquals(3, tried.size)
            assertTrue(tried.all { it.endsWith("Сервер не пропускает трафик") })
        }
    }

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private fun connect(scenario: ActivityScenario<MainActivity>) {
        compose.waitUntil(10_000) { scenario.model().state.value.groups.isNotEmpty() }
        compose.onNodeWithText("Подключиться").performScrollTo().performClick()
        compose.awaitStatus(host) { it is VpnStatus.Connected }
        // The view model's connect loop has taken Connected in, so a later drop is not its failure.
        compose.waitUntil(10_000) { scenario.model().state.value.activeServerName != null }
    }

    /** The core dies underneath the service, as a crash of the native program would. */
    private fun killCore() = ProcessHandle.current().descendants()
        .filter { it.info().commandLine().orElse("").contains("libxray.so") }
        .forEach { it.destroy() }

    @Test
    fun aDeadCoreReconnectsKeepingTheTunUnderKillSwitchANetworkSwitchReconnectsAndRevokeStops() {
        VpnSettings(app).killSwitch = true
        launchApp().use { scenario ->
            connect(scenario)
            // This is the tun builder from the first connect. After the reconnect the same object
            // must still be last, which shows the tun was not rebuilt.
            val tun = ShadowVpnServiceBuilder.last
            killCore()
            compose.awaitStatus(host) { it is VpnStatus.Reconnecting }
            val reconnecting = VpnController.status.value as VpnStatus.Reconnecting
            // This is the first attempt, and blocked is true because kill switch is on.
            assertEquals(1 to true, reconnecting.attempt to reconnecting.blocked)
            waitFor("kill switch держит интернет закрытым")
            compose.awaitStatus(host) { it is VpnStatus.Connected }
            assertSame(tun, ShadowVpnServiceBuilder.last)
            compose.waitUntil(5_000) { Journal.entries.value.last().kind == "reconnect" }

            // The phone moves from one network to another (mobile data to Wi-Fi).
            val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
            // Network 2 is given internet capability and announced after network 1, so the
            // callbacks see one network followed by another and the service must reconnect.
            val wifi = ShadowNetwork.newInstance(2)
            val internet = ShadowNetworkCapabilities.newInstance()
            shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            connectivity.setNetworkCapabilities(wifi, internet)
            connectivity.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
            connectivity.networkCallbacks.forEach { it.onAvailable(wifi) }
            compose.awaitStatus(host) { it is VpnStatus.Reconnecting }
            compose.awaitStatus(host) { it is VpnStatus.Connected }

            // onRevoke, called as when the system takes the VPN away, must end in Idle with
            // Отключено as the last journal text.
            host.service!!.get().onRevoke()
            compose.awaitStatus(host) { it is VpnStatus.Idle }
            assertEquals("Отключено", Journal.entries.value.last().text)
        }
    }

    @Test
    fun withoutAutoReconnectOrKillSwitchADeadCoreEndsTheSession() {
        // With auto-reconnect off and kill switch not set, a dead core must end in this exact
        // Error rather than in Reconnecting.
        VpnSettings(app).autoReconnect = false
        launchApp().use { scenario ->
            connect(scenario)
            killCore()
            compose.awaitStatus(host) { it is VpnStatus.Error }
            assertEquals(VpnStatus.Error("Соединение оборвалось: ядро Xray остановилось"), VpnController.status.value)
        }
    }

    /** The service's worker with its clock a thousand times faster; it keeps each delay the service asked for. */
    private class FastWorker : ScheduledThreadPoolExecutor(1) {
        /**
         * Holds the delays in milliseconds as the service asked for them, before scaling, so they
         * compare directly with table.
         */
        val delays = CopyOnWriteArrayList<Long>()

        override fun schedule(command: Runnable, delay: Long, unit: TimeUnit): ScheduledFuture<*> {
            // Zero delays run at once and are left out of the record.
            if (delay > 0) delays += unit.toMillis(delay)
            // The delay is divided by 1000 in nanoseconds: 2 s becomes 2,000,000 ns, that is 2 ms
            // of real time.
            return super.schedule(command, unit.toNanos(delay) / 1000, TimeUnit.NANOSECONDS)
        }

        /**
         * Fixed-delay tasks are sped up the same way but not recorded, so delays holds only
         * one-shot waits.
         */
        override fun scheduleWithFixedDelay(command: Runnable, initialDelay: Long, delay: Long, unit: TimeUnit) =
            super.scheduleWithFixedDelay(command, unit.toNanos(initialDelay) / 1000, unit.toNanos(delay) / 1000, TimeUnit.NANOSECONDS)
    }

    /**
     * Eight retry waits in milliseconds, from 2,000 to 60,000. After the last one, the retries
     * stop unless kill switch is on.
     */
    private val table = listOf(2L, 4, 8, 15, 30, 45, 60, 60).map { it * 1000 }

    @Test
    fun twoFailedHealthChecksDropTheLinkThenRetriesFollowTheTableAndGiveUpAtItsEnd() {
        // The worker must be set before launch so that the service schedules its work on it.
        val clock = FastWorker().also { host.worker = it }
        launchApp().use { scenario ->
            connect(scenario)
            // The property is set only after connecting, so the first check passes and the later
            // health checks fail.
            System.setProperty("dorlenix.check.url", server.baseUrl + "/no-such-check")
            compose.awaitStatus(host) { it is VpnStatus.Error }
            assertEquals(VpnStatus.Error("Нет связи с сервером. Проверьте интернет и подключитесь снова."), VpnController.status.value)
            val log = VpnController.log.value
            // The second failed check must be logged right before the drop, so a drop follows two
            // failures, not one.
            assertEquals(log.indexOf("Проверка связи не прошла (2)") + 1, log.indexOf("Обрыв: сервер не отвечает"))
            assertTrue("Проверка связи не прошла (1)" in log)
            // The waits must be exactly the eight in table, which shows the retries gave up at its
            // end.
            assertEquals(table, clock.delays)
            assertEquals("Переподключение не удалось: Сервер не пропускает трафик", Journal.entries.value.last().text)
        }
    }

    @Test
    fun underKillSwitchRetriesNeverRunOutAndWaitAMinuteAtMost() {
        VpnSettings(app).killSwitch = true
        val clock = FastWorker().also { host.worker = it }
        launchApp().use { scenario ->
            connect(scenario)
            System.setProperty("dorlenix.check.url", server.baseUrl + "/no-such-check")
            // Ten recorded waits are two more than table holds, which shows the retries go on.
            compose.awaitStatus(host) { it is VpnStatus.Reconnecting && it.blocked && clock.delays.size >= 10 }
            // Past the end of table, each wait stays at 60,000 ms.
            assertEquals(table + 60_000L + 60_000L, clock.delays.take(10))
            VpnController.disconnect(app)
            compose.awaitStatus(host) { it is VpnStatus.Idle }
        }
    }

    @Test
    fun connectOnLaunchOnceThenBootRestoresTheLastSession() {
        VpnSettings(app).apply { connectOnLaunch = true; connectOnBoot = true }
        launchApp().use {
            compose.awaitStatus(host) { it is VpnStatus.Connected }
        }
        // A fresh view model must not auto-connect again, because the launch has already consumed
        // it.
        assertFalse(AppViewModel(app).consumeAutoConnect())
        // The phone restarts: the service and its status are gone, the settings stay.
        host.shutDown()
        // The status is reset to Idle by hand, since no process actually restarts here.
        VpnController.update(VpnStatus.Idle)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        compose.awaitStatus(host) { it is VpnStatus.Connected }
        // The restored session must use the server name stored as lastServerName.
        assertEquals(SessionStore(app).lastServerName, (VpnController.status.value as VpnStatus.Connected).name)
    }

    @Test
    fun trafficThroughTheTunAndTheIpReachTheScreenAndTheNotification() {
        launchApp().use { scenario ->
            compose.waitUntil(10_000) { scenario.model().state.value.groups.isNotEmpty() }
            // реальный must show before connecting and через VPN after it, as the displayed IP
            // changes.
            waitFor("реальный")
            connect(scenario)
            waitFor("через VPN")
            // The tun device is opened for appending, and 50,000 zero bytes are written on each
            // poll, with a pump, until the controller reports an upload speed above zero.
            FileOutputStream(ShadowVpnServiceBuilder.last!!.device!!, true).use { device ->
                compose.waitUntil(10_000) {
                    device.write(ByteArray(50_000))
                    host.pump()
                    VpnController.stats.value.upSpeed > 0
                }
            }
            val stats = VpnController.stats.value
            // Only the number part of the byte text is matched, for example ↑ 150 for 150 КБ.
            waitFor("↑ ${bytesText(stats.upBytes).substringBefore(' ')}")
            compose.onNodeWithText(DorlenixVpnService.speedText(stats.upSpeed)).assertExists()
            compose.waitUntil(10_000) { host.pump(); notification().extras.getString("android.text").orEmpty().contains("↑ ") }
            // The notification text must end in a speed unit.
            assertTrue(notification().extras.getString("android.text")!!.endsWith("Мбит/с") || notification().extras.getString("android.text")!!.endsWith("Кбит/с"))
        }
    }

    @Test
    fun speedAndByteTexts() {
        // speedText takes bytes per second and shows bits: 100,000 × 8 gives 800 Кбит/с. 500,000
        // gives 4.0 Мбит/с with one decimal, and 2,000,000 gives 16 with none.
        assertEquals("800 Кбит/с", DorlenixVpnService.speedText(100_000))
        assertEquals("4.0 Мбит/с", DorlenixVpnService.speedText(500_000))
        assertEquals("16 Мбит/с", DorlenixVpnService.speedText(2_000_000))
        // bytesText steps by 1024: 1536 is 1.5 КБ and 153,600 is 150 КБ. 2048 × 2^40 stays 2048
        // ТБ, with ТБ as the top unit.
        assertEquals("1023 Б", bytesText(1023))
        assertEquals("1.5 КБ", bytesText(1536))
        assertEquals("150 КБ", bytesText(153_600))
        assertEquals("2048 ТБ", bytesText(2048L shl 40))
    }
}
