/*
 * Tests the connection settings screen of a seeded, signed-in app. It checks that the switches are
 * saved to VpnSettings and shown again after a restart, and how the kill switch locks
 * auto-reconnect. It also covers DNS presets and a custom list with its validation, the link to
 * Android's VPN settings, the update check and the connection journal. Every test starts with a
 * cached session and an empty Journal, and launch opens the settings tab before the test acts.
 */
package app.dorlenix.vpn.ui

import android.content.ClipboardManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.dorlenix.vpn.MainActivity
import app.dorlenix.vpn.launchApp
import app.dorlenix.vpn.seedSignedIn
import app.dorlenix.vpn.vpn.Journal
import app.dorlenix.vpn.vpn.VpnController
import app.dorlenix.vpn.vpn.VpnSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Tall enough for the half-open sheets to show their rows.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1800dp")
class ConnectionSettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so each read builds a new VpnSettings and sees what the app has written by then.
     */
    private val settings get() = VpnSettings(ApplicationProvider.getApplicationContext())

    @Before
    fun openSettings() {
        seedSignedIn()
        Journal.clear()
    }

    private fun launch(): ActivityScenario<MainActivity> = launchApp().also {
        compose.onNodeWithText("Настройки").performClick()
    }

    /**
     * Toggleable nodes in screen order; in these tests index 1 is the auto-reconnect switch.
     */
    private fun switch(index: Int) = compose.onAllNodes(isToggleable())[index]

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun togglesPersistAndKillSwitchLocksAutoReconnect() {
        launch().use {
            // Each tap flips one switch. The saved values checked below show auto-reconnect ending
            // off and the other three on.
            tap("Автопереподключение")
            tap("Подключаться при запуске")
            tap("Подключаться после перезагрузки")
            switch(1).assertIsOff().assertIsEnabled()
            tap("Kill switch")
            // With the kill switch on, auto-reconnect shows as on and cannot be changed, even
            // though its saved value, checked next, stays false.
            switch(1).assertIsOn().assertIsNotEnabled()
        }
        assertEquals(listOf(true, false, true, true), settings.run { listOf(killSwitch, autoReconnect, connectOnLaunch, connectOnBoot) })
        launch().use {
            // After a restart all four switches show on: three from storage, and auto-reconnect
            // through the kill switch's lock.
            listOf(0, 1, 2, 3).forEach { switch(it).assertIsOn() }
            tap("Kill switch")
            // Turning the kill switch off brings back the saved auto-reconnect value, off, and
            // unlocks the switch.
            switch(1).assertIsOff().assertIsEnabled()
        }
    }

    @Test
    fun dnsPresetAndCustomListAreSavedAndABadListChangesNothing() {
        launch().use {
            tap("DNS")
            // Picking the Quad9 preset stores both of its addresses at once.
            compose.onNodeWithText("Quad9").performSemanticsAction(SemanticsActions.OnClick)
            assertEquals(listOf("9.9.9.9", "149.112.112.112"), settings.dnsServers)

            tap("DNS")
            // Neither entry is a valid IPv4 address, so the error shows and the saved choice stays
            // quad9.
            compose.onNodeWithText("1.1.1.1, 9.9.9.9").performTextReplacement("one.one, 300.1.1.1")
            compose.onNodeWithText("Сохранить свой DNS").performClick()
            compose.onNodeWithText("Введите IPv4-адреса", substring = true).assertExists()
            assertEquals("quad9", settings.dns)

            // A semicolon works as a separator. The list is saved in order and shown back
            // comma-separated.
            compose.onNodeWithText("one.one, 300.1.1.1").performTextReplacement("8.8.8.8; 8.8.4.4")
            compose.onNodeWithText("Сохранить свой DNS").performClick()
            assertEquals(listOf("8.8.8.8", "8.8.4.4"), settings.dnsServers)
            compose.onNodeWithText("8.8.8.8, 8.8.4.4").assertExists()
        }
    }

    @Test
    fun androidVpnSettingsJournalAndUpdateCheck() {
        // Two events added in order, plus one technical log line, for the journal checks further
        // down.
        Journal.add("connect", "Первое событие")
        Journal.add("error", "Второе событие")
        VpnController.appendLog("core: started")
        launch().use { scenario ->
            tap("Постоянный VPN Android")
            val started = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
            // The row must open the system VPN settings screen, identified by its intent action.
            assertEquals("android.settings.VPN_SETTINGS", started.action)

            tap("Обновления")
            compose.waitUntil(5_000) {
                var message: String? = null
                scenario.onActivity { message = ViewModelProvider(it)[AppViewModel::class.java].state.value.message }
                message?.startsWith("Не удалось проверить обновления") == true
            }

            tap("Журнал подключений")
            val first = compose.onNodeWithText("Первое событие").getUnclippedBoundsInRoot()
            val second = compose.onNodeWithText("Второе событие").getUnclippedBoundsInRoot()
            // The later event is listed above the earlier one.
            assertTrue(second.top < first.top)

            compose.onNodeWithText("Технический").performClick()
            compose.onNodeWithText("core: started").assertExists()
            compose.onNodeWithText("Скопировать").performClick()
            val clipboard = ApplicationProvider.getApplicationContext<android.app.Application>()
                .getSystemService(ClipboardManager::class.java)!!
            // The copied text holds the technical log, with this line last.
            assertEquals("core: started", clipboard.primaryClip!!.getItemAt(0).text.toString().lines().last())

            compose.onNodeWithText("События").performClick()
            compose.onNodeWithText("Очистить").performClick()
            compose.onNodeWithText("Здесь будут подключения, обрывы и ошибки.").assertExists()
            // Clearing empties both the screen, which then shows its empty text, and the shared
            // Journal.
            assertTrue(Journal.entries.value.isEmpty())
        }
    }
}
