package app.dorlenix.vpn

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startsSignedOutOnTheSignInScreenAndChecksForUpdates() {
        val server = startStandIn()
        try {
            launchApp().use {
                compose.onNodeWithText("DORLENIX VPN").assertIsDisplayed()
                compose.onNodeWithText("Войти через Google").assertIsDisplayed()
                compose.onNodeWithText("Войти по почте").assertIsDisplayed()
                // The update check finishes in the background, so the state is polled for up to
                // five seconds before it is read.
                compose.waitUntil(5_000) { it.model().state.value.update != null }
                assertEquals("1.5.0", it.model().state.value.update!!.latest)
            }
        } finally {
            // shutDown also clears the address properties that startStandIn set, so later tests
            // are not pointed at a stopped server.
            server.shutDown()
        }
    }
}
