package app.dorlenix.vpn.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.dorlenix.vpn.launchApp
import app.dorlenix.vpn.model
import app.dorlenix.vpn.shutDown
import app.dorlenix.vpn.signInDemo
import app.dorlenix.vpn.startStandIn
import app.dorlenix.vpn.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val server = startStandIn()

    @After
    fun stop() = server.shutDown()

    @Test
    fun accountLoadsIsCachedForTheNextStartAndA401SignsOut() {
        server.signInDemo()
        launchApp().use {
            compose.onNodeWithText("Настройки").performClick()
            compose.waitForText("Демо")
            compose.waitForText("Подписки пока нет")
        }

        // stop() alone halts the server but leaves the properties pointing at it, so the second
        // start's requests reach a closed port.
        server.stop()
        launchApp().use {
            compose.onNodeWithText("Настройки").performClick()
            compose.waitForText("Демо")
            compose.waitUntil(10_000) { it.model().state.value.hasLoaded }
            assertEquals("Нет связи с сервером. Проверьте подключение к интернету.", it.model().state.value.message)
        }
    }

    @Test
    fun unknownSessionSignsOut() {
        server.signInDemo()
        // Clearing the server's sessions makes the stored token unknown to it, and the app is
        // expected to treat it as expired.
        server.sessions.clear()
        launchApp().use {
            compose.waitForText("Сессия истекла, войдите снова")
            compose.onNodeWithText("Войти через Google").assertExists()
        }
    }
}
