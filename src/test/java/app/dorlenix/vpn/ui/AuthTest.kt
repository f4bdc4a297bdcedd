package app.dorlenix.vpn.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.dorlenix.vpn.MainActivity
import app.dorlenix.vpn.demoToken
import app.dorlenix.vpn.launchApp
import app.dorlenix.vpn.model
import app.dorlenix.vpn.post
import app.dorlenix.vpn.shutDown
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Tall enough for the whole form and the half-open code sheet.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1800dp")
class AuthTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val server = startStandIn()

    @After
    fun stop() = server.shutDown()

    private fun type(field: String, text: String) = compose.onNodeWithText(field).performTextInput(text)

    /**
     * Scrolling first lets the tap reach buttons below the visible part of the tall form.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun assertSignedIn() {
        compose.waitForText("Главная")
        compose.onNodeWithText("Тарифы").assertIsDisplayed()
    }

    @Test
    fun passwordSignInWithItsErrors() {
        launchApp().use {
            tap("Войти по почте")
            type("Email или Telegram ID", "demo@dorlenix.test")
            tap("Войти")
            // The first attempt is sent with no password, so the required-field error is expected
            // before the wrong-password one.
            compose.waitForText("Поле password не заполнено")
            type("Пароль", "wrong-pass")
            tap("Войти")
            compose.waitForText("Неверный логин или пароль")
            // Replacement overwrites the wrong password left in the field; plain input would
            // append to it.
            compose.onNodeWithText("Пароль").performTextReplacement("demo-pass-1")
            tap("Войти")
            assertSignedIn()
        }
    }

    @Test
    fun noConnectionIsReported() {
        // The server is stopped and its address put back, so the app targets a port with nothing
        // listening. The property is cleared by hand at the end because shutDown has already run.
        server.shutDown()
        System.setProperty("dorlenix.api.base", server.baseUrl)
        launchApp().use {
            tap("Войти по почте")
            type("Email или Telegram ID", "demo@dorlenix.test")
            type("Пароль", "demo-pass-1")
            tap("Войти")
            compose.waitForText("Нет связи с сервером", substring = true)
        }
        System.clearProperty("dorlenix.api.base")
    }

    @Test
    fun registerWithTheMailedCode() {
        launchApp().use {
            tap("Войти по почте")
            tap("Регистрация")
            type("Email", "new@dorlenix.test")
            type("Придумайте пароль", "secret-42")
            tap("Получить код на почту")
            compose.waitForText("Код подтверждения отправлен на new@dorlenix.test")
            type("Код из письма", server.mail.getValue("new@dorlenix.test"))
            tap("Подтвердить")
            assertSignedIn()
        }
        // The account created by the registration must carry the password typed into the form.
        assertEquals("secret-42", server.accounts.values.single { it.login == "new@dorlenix.test" }.password)
    }

    @Test
    fun resetThePasswordWithTheMailedCode() {
        launchApp().use {
            tap("Войти по почте")
            tap("Я забыл пароль")
            type("Email или Telegram ID", "demo@dorlenix.test")
            tap("Получить код")
            compose.waitForText("Код")
            type("Код", server.mail.getValue("demo@dorlenix.test"))
            type("Новый пароль", "changed-77")
            tap("Сменить пароль")
            assertSignedIn()
        }
        assertEquals("changed-77", server.accounts.values.single { it.login == "demo@dorlenix.test" }.password)
    }

    @Test
    fun quickSignInByTypedCodeAndTheScannerIsUnavailableHere() {
        // The code is issued for an already signed-in demo session, as another device would show
        // it.
        val code = server.post("/api/v1/app/auth/code", "{}", server.demoToken(), "code")
        launchApp().use {
            tap("Быстрый вход по коду")
            // Robolectric offers no scanner, so the app is expected to say so and leave typing the
            // code as the way in.
            compose.onNodeWithText("Сканировать QR-код").performClick()
            compose.waitForText("Сканер недоступен на этом устройстве. Введите код вручную.")
            type("Введите код", code)
            compose.onNodeWithText("Войти").performClick()
            assertSignedIn()
        }
    }

    @Test
    fun googleSignInReturnsThroughTheCallbackUri() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        launchApp().use {
            tap("Войти через Google")
            // Waiting until loading ends makes sure the browser activity has been started before
            // the scenario closes.
            compose.waitUntil(10_000) { !it.model().state.value.loading }
        }
        val authorize = shadowOf(app).nextStartedActivity.data!!
        val connection = URL(authorize.toString()).openConnection() as HttpURLConnection
        // Redirects are not followed, so the 302 and its Location header, the app's callback URI,
        // can be read.
        connection.instanceFollowRedirects = false
        assertEquals(302, connection.responseCode)
        val back = Uri.parse(connection.getHeaderField("Location"))
        // The callback reaches a new MainActivity as an ACTION_VIEW intent, the way a browser
        // would hand it back.
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, back).setClass(app, MainActivity::class.java)).use {
            assertSignedIn()
        }
        // The Google user must be created exactly once.
        assertEquals(1, server.accounts.values.count { it.login == "google-user@oauth.test" })
    }
}
