/*
 * Exercises the settings and profile screen for the demo account against a local server: renaming,
 * avatar upload and display, a refused promo code, and a one-time device code that is redeemed
 * through the API. A second launch copies the profile id to the clipboard and signs out. A
 * separate test deletes the account and checks that the server no longer holds it. Model calls run
 * under runBlocking, while the UI is awaited with waitForText.
 */
package app.dorlenix.vpn.ui

import android.app.Application
import android.content.ClipboardManager
import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.unit.width
import androidx.test.core.app.ApplicationProvider
import app.dorlenix.vpn.api.ApiException
import app.dorlenix.vpn.launchApp
import app.dorlenix.vpn.model
import app.dorlenix.vpn.post
import app.dorlenix.vpn.shutDown
import app.dorlenix.vpn.signInDemo
import app.dorlenix.vpn.startStandIn
import app.dorlenix.vpn.waitForText
import java.io.ByteArrayOutputStream
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1800dp")
class ProfileTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val server = startStandIn()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun stop() = server.shutDown()

    @Test
    fun nameAvatarPromoDeviceCodeCopyIdAndSignOut() {
        server.signInDemo()
        launchApp().use { scenario ->
            val model = scenario.model()
            compose.onNodeWithText("Настройки").performClick()
            compose.waitForText("Демо")

            runBlocking { model.saveName("Ира") }
            compose.waitForText("Ира")

            // An 8×8 bitmap compressed to JPEG at quality 90 gives a small, real image to upload.
            val jpeg = ByteArrayOutputStream().also {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
            }.toByteArray()
            runBlocking { model.uploadAvatar(jpeg) }
            val avatar = model.state.value.data!!.user!!.avatar_url!!
            // The returned avatar_url is a path. Appended to the server's base URL, it must serve
            // back exactly the uploaded bytes.
            assertArrayEquals(jpeg, URL(server.baseUrl + avatar).readBytes())
            // The header fetches the photo from the media host; the photo fills the avatar's circle, the icon half of it.
            val circle = compose.onNodeWithContentDescription("Аватар").getUnclippedBoundsInRoot().width
            compose.waitUntil(10_000) {
                // The unmerged tree reaches the image node itself. Its width equals the merged
                // avatar bounds only once the photo has replaced the icon.
                compose.onNodeWithContentDescription("Аватар", useUnmergedTree = true).getUnclippedBoundsInRoot().width == circle
            }

            // runCatching around runBlocking captures the refusal. The cast fails the test if no
            // error was thrown or if it is of another type.
            val refused = runCatching { runBlocking { model.redeemPromo("FREE2026") } }.exceptionOrNull()
            assertEquals("Промокод не найден или уже использован", (refused as ApiException).message)

            compose.onNodeWithText("Добавить устройство по QR").performClick()
            compose.waitUntil(10_000) {
                compose.onAllNodesWithContentDescription("QR-код для входа").fetchSemanticsNodes().isNotEmpty()
            }
            // Exactly one node may show three digits, a space and three digits, for example 123
            // 456; single() fails otherwise.
            val shown = compose.onAllNodes(SemanticsMatcher("a spaced code") { node ->
                node.config.getOrElseNullable(SemanticsProperties.Text) { null }?.any { it.text.matches(Regex("\\d{3} \\d{3}")) } == true
            }).fetchSemanticsNodes().single().config[SemanticsProperties.Text].single().text
            // The code is redeemed without its space, as another device would send it, and the
            // reply must hold a non-empty session token.
            val other = server.post("/api/v1/app/auth/code/redeem", """{"code":"${shown.replace(" ", "")}"}""", key = "session_token")
            assertTrue(other.isNotEmpty())
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        }
        launchApp().use { scenario ->
            compose.onNodeWithText("Настройки").performClick()
            // Tapping the profile id copies it. The demo account's id is 700001, the same id
            // deleteAccount checks on the server.
            compose.onNodeWithText("Профиль ID").performScrollTo().performClick()
            val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
            assertEquals("700001", clip.toString())

            compose.onNodeWithText("Выйти").performScrollTo().performClick()
            compose.waitForText("Войти через Google")
            assertFalse(scenario.model().state.value.loggedIn)
        }
    }

    @Test
    fun deleteAccount() {
        server.signInDemo()
        launchApp().use { scenario ->
            runBlocking { scenario.model().deleteAccount() }
            compose.waitForText("Аккаунт удалён. Войти в него больше нельзя.")
        }
        // Deletion must reach the server: the demo id 700001 must be gone from its accounts map.
        assertFalse(server.accounts.containsKey(700001))
    }
}
