/*
 * Checks the country picker of a signed-in app seeded with three vless links. The picker replaces
 * the tabs and lists automatic choice plus the allowed countries. A picked country then shows on
 * the home screen after going back.
 */
package app.dorlenix.vpn.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.dorlenix.vpn.MainActivity
import app.dorlenix.vpn.launchApp
import app.dorlenix.vpn.seedSignedIn
import app.dorlenix.vpn.vlessLink
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CountriesTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun pickerListsTheAllowedCountriesReplacesTheTabsAndSetsTheChoice() {
        // Each link is grouped by its flag. The test expects the Dutch and German ones to be
        // offered and the US one not.
        seedSignedIn(vlessLink("🇳🇱", "Amsterdam"), vlessLink("🇺🇸", "NewYork"), vlessLink("🇩🇪", "Berlin"))
        launchApp().use { scenario ->
            compose.onNodeWithText("Автовыбор").performScrollTo().performClick()

            compose.onNodeWithText("Самый быстрый сервер из всех стран").assertIsDisplayed()
            compose.onNodeWithText("Нидерланды").assertIsDisplayed()
            // Matched as a substring, so no row containing that name may exist at all.
            compose.onNodeWithText("Соединённые Штаты", substring = true).assertDoesNotExist()
            compose.onNodeWithText("Тарифы").assertDoesNotExist()

            compose.onNodeWithText("Германия").performClick()
            // Back is sent through the dispatcher, as the system button would send it, to close
            // the picker.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

            compose.onNodeWithText("Тарифы").assertIsDisplayed()
            compose.onNodeWithText("Германия").performScrollTo().assertIsDisplayed()
            compose.onNodeWithText("Подключение через эту страну").assertIsDisplayed()
        }
    }
}
