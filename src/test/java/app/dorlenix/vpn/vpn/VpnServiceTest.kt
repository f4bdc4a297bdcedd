package app.dorlenix.vpn.vpn

import android.app.Application
import android.app.NotificationManager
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
        server.payForTest(server.signInDemo())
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
            waitFor("00:00:0")
            assertEquals("connect", Journal.entries.value.last().kind)

            val builder = ShadowVpnServiceBuilder.last!!
            assertEquals(listOf("172.19.0.1/30", "fdfe:dcba:9876::1/126"), builder.addresses)
            assertEquals(listOf("1.1.1.1", "1.0.0.1"), builder.dnsServers)
            assertEquals(listOf("app.dorlenix.vpn"), builder.disallowedApps)

            assertEquals("Подключено", notification().extras.getString("android.title"))
            compose.onNodeWithText("Отключиться").performScrollTo().performClick()
            compose.awaitStatus(host) { it is VpnStatus.Idle }
            waitFor("Не подключено")

            compose.onNodeWithText("Подключиться").performScrollTo().performClick()
            compose.awaitStatus(host) { it is VpnStatus.Connected }
            val stop = notification().actions.single { it.title == "Отключить" }
            stop.actionIntent.send()
            compose.awaitStatus(host) { it is VpnStatus.Idle }
            assertEquals("disconnect", Journal.entries.value.last().kind)
        }
    }

    @Test
    fun serversFailingTheTrafficCheckAreEachTriedThenReported() {
        System.setProperty("dorlenix.check.url", server.baseUrl + "/no-such-check")
        launchApp().use { scenario ->
            compose.waitUntil(10_000) { scenario.model().state.value.groups.isNotEmpty() }
            compose.onNodeWithText("Подключиться").performScrollTo().performClick()
            waitFor("Не удалось подключиться. Попробуйте ещё раз или выберите другой сервер.")
            val tried = Journal.entries.value.filter { it.kind == "error" }.map { it.text }
            assertEquals(3, tried.size)
            assertTrue(tried.all { it.endsWith("Сервер не пропускает трафик") })
        }
    }
}
