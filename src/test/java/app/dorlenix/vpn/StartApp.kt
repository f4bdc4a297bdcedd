package app.dorlenix.vpn

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import app.dorlenix.vpn.session.SessionStore
import app.dorlenix.vpn.vpn.VpnStatus
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: starts the servers' stand-in, opens MainActivity on a phone-sized
 * screen, signs in with the stand-in's ready account through the e-mail form, pays for a plan,
 * connects the VPN, prints the texts it shows and writes its picture to target/app-start.png.
 * The normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xxhdpi")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = startStandIn()
        val scenario = launchApp()
        compose.onNodeWithText("Войти по почте").performScrollTo().performClick()
        compose.onNodeWithText("Email или Telegram ID").performTextInput("demo@dorlenix.test")
        compose.onNodeWithText("Пароль").performTextInput("demo-pass-1")
        compose.onNodeWithText("Войти").performScrollTo().performClick()
        compose.waitForText("Главная")
        // The ready account has no subscription: a plan is bought and, as only test code may, paid.
        server.payForTest(SessionStore(scenario.model().getApplication()).token!!)
        scenario.model().refresh()
        compose.waitUntil(10_000) { scenario.model().state.value.groups.isNotEmpty() }
        // The host delivers the app's Intents to the VPN service, which runs the core's stand-in.
        val host = VpnHost()
        compose.onNodeWithText("Подключиться").performScrollTo().performClick()
        compose.awaitStatus(host) { it is VpnStatus.Connected }
        compose.waitUntil(10_000) { host.pump(); scenario.model().state.value.ip?.viaVpn == true }
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println("screen: $it") }
        var decor: View? = null
        scenario.onActivity { decor = it.window.decorView }
        val view = decor!!
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/app-start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
        scenario.close()
        host.shutDown()
        server.shutDown()
    }
}
