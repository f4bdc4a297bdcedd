package app.dorlenix.vpn

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startsSignedOutOnTheSignInScreen() {
        launchApp().use {
            compose.onNodeWithText("DORLENIX VPN").assertIsDisplayed()
            compose.onNodeWithText("Войти через Google").assertIsDisplayed()
            compose.onNodeWithText("Войти по почте").assertIsDisplayed()
        }
    }
}
