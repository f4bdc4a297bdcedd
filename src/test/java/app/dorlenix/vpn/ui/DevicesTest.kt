package app.dorlenix.vpn.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.dorlenix.vpn.launchApp
import app.dorlenix.vpn.model
import app.dorlenix.vpn.payForTest
import app.dorlenix.vpn.shutDown
import app.dorlenix.vpn.signInDemo
import app.dorlenix.vpn.startStandIn
import app.dorlenix.vpn.waitForText
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1800dp")
class DevicesTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val server = startStandIn()

    @After
    fun stop() = server.shutDown()

    @Test
    fun listRemoveOneAndResetAll() {
        // Signing in stores the token, and paying gives the account a subscription, so the app
        // gets groups and a subscription URL.
        server.payForTest(server.signInDemo())
        launchApp().use { scenario ->
            compose.waitUntil(10_000) { scenario.model().state.value.groups.isNotEmpty() }
            // A second device fetches the same subscription.
            val other = URL(scenario.model().state.value.data!!.subscription!!.subscription_url).openConnection() as HttpURLConnection
            // The hwid and model headers make this fetch count as a separate device named Pixel 9.
            other.setRequestProperty("x-hwid", "second-device")
            other.setRequestProperty("x-device-model", "Pixel 9")
            // Reading responseCode sends the request and waits for the reply.
            assertEquals(200, other.responseCode)

            compose.onNodeWithText("Устройства").performClick()
            compose.waitForText("Pixel 9", substring = true)
            // Two of three slots are used: this app and the second device.
            compose.waitForText("2 из 3", substring = true)
            // Index 1 picks the second listed device, which the later checks show to be Pixel 9.
            compose.onAllNodesWithContentDescription("Удалить устройство")[1].performClick()
            // Removal only happens after this confirmation tap.
            compose.onNodeWithText("Удалить").performClick()
            compose.waitForText("Устройство удалено. Слот освободился, подписка осталась.", substring = true)
            compose.waitForText("1 из 3", substring = true)
            compose.onNodeWithText("Pixel 9").assertDoesNotExist()

            compose.onNodeWithText("Сбросить все устройства").performClick()
            compose.onNodeWithText("Сбросить").performClick()
            compose.waitForText("Все устройства отключены. Подписка сохранилась.", substring = true)
            compose.waitForText("Устройства появляются здесь автоматически", substring = true)
        }
        // The server's own record, not only the screen, must have no devices left.
        assertEquals(0, server.accounts.getValue(700001).devices.size)
    }
}
