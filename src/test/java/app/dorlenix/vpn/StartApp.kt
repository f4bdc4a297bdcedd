package app.dorlenix.vpn

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: starts the servers' stand-in, opens MainActivity on a phone-sized
 * screen, signs in with the stand-in's ready account through the e-mail form, prints the texts it
 * shows and writes its picture to target/app-start.png. The normal test run leaves it out.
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
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Главная").fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(10_000) { scenario.model().state.value.hasLoaded }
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
        server.shutDown()
    }
}
