package app.dorlenix.vpn

import android.app.Application
import android.content.ContentProvider
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.dorlenix.vpn.session.SessionStore
import app.dorlenix.vpn.ui.AppViewModel
import app.dorlenix.vpn.vpn.DorlenixVpnService
import app.dorlenix.vpn.vpn.VpnController
import app.dorlenix.vpn.vpn.VpnStatus
import java.io.File
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.concurrent.ScheduledExecutorService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import standin.StandInServer

/** A vless link named after a country flag, as a subscription lists it. */
fun vlessLink(flag: String, name: String, security: String = "reality", network: String = "tcp") =
    "vless://id-$name@127.0.0.1:443?security=$security&type=$network&sni=example.com&pbk=KEY#$flag $name"

/**
 * What a previous run leaves in the session store: a token, the cached account with an active
 * subscription and the cached subscription body, so that the next start shows them at once.
 */
fun seedSignedIn(vararg links: String) {
    val store = SessionStore(ApplicationProvider.getApplicationContext())
    store.token = "cached-token"
    store.accountCache = """{"user":{"first_name":"Ира"},"subscription":{"is_active":true,"days_left":30,""" +
        """"subscription_url":"http://127.0.0.1:9/sub"}}"""
    store.subscriptionCache = Base64.getEncoder().encodeToString(links.joinToString("\n").toByteArray())
}

/**
 * Starts the app as the launcher does. Robolectric makes a new Application for every test, but
 * lifecycle keeps the first one in AndroidViewModelFactory's static instance, so that is dropped
 * first and the view model gets this test's Application. Android creates the manifest's content
 * providers (ML Kit's init provider) when the process starts; Robolectric does not, so it is done here.
 */
private var providersCreated = false

@Suppress("UNCHECKED_CAST")
fun launchApp(): ActivityScenario<MainActivity> {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    val app = ApplicationProvider.getApplicationContext<Context>()
    if (!providersCreated) app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
        Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it.authority)
    }
    providersCreated = true
    return ActivityScenario.launch(MainActivity::class.java)
}

/** The servers' stand-in on a free loopback port, with the app's addresses pointed at it. */
fun startStandIn(): StandInServer = StandInServer().start().pointAppHere()

fun StandInServer.shutDown() {
    stop()
    listOf("dorlenix.api.base", "dorlenix.check.url", "dorlenix.trace.url", "dorlenix.media.base").forEach(System::clearProperty)
}

/** A POST to the stand-in as another client would make it; the reply's field [key]. */
fun StandInServer.post(path: String, body: String, token: String? = null, key: String): String {
    val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
    connection.doOutput = true
    token?.let { connection.setRequestProperty("X-Session-Token", it) }
    connection.outputStream.use { it.write(body.toByteArray()) }
    return JsonParser.parseString(connection.inputStream.reader().readText()).asJsonObject[key].asString
}

fun StandInServer.demoToken() =
    post("/api/v1/app/auth/login", """{"login":"demo@dorlenix.test","password":"demo-pass-1"}""", key = "session_token")

/** The ready account's session, as a sign-in leaves it in the store. */
fun StandInServer.signInDemo(): String =
    demoToken().also { SessionStore(ApplicationProvider.getApplicationContext()).token = it }

/** Buys a plan by SBP for the session and, as only a test may, marks the payment paid. */
fun StandInServer.payForTest(token: String) {
    val id = post("/api/v1/webapp/buy", """{"plan_id":"1","payment_method":"sbp"}""", token, "payment_id")
    payments.getValue(id).status = "paid"
}

/** Waits until some node shows [text] (or contains it, with [substring]). */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = waitUntil(10_000) {
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
}

/** The view model the activity uses. */
fun ActivityScenario<MainActivity>.model(): AppViewModel {
    var model: AppViewModel? = null
    onActivity { model = ViewModelProvider(it)[AppViewModel::class.java] }
    return model!!
}

/**
 * The host's part for the VPN, which Android and the installer do and Robolectric does not: the
 * native library folder holds the core (the stand-in in stubs/core), the VPN consent is given,
 * and the Intents the app sends to DorlenixVpnService are delivered to one running service.
 */
class VpnHost {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private var startId = 0
    var service: ServiceController<DorlenixVpnService>? = null

    /** Replaces the service's worker when set, so that a test can run the service's clock faster. */
    var worker: ScheduledExecutorService? = null

    init {
        app.applicationInfo.nativeLibraryDir = File("stubs/core").absolutePath
        ShadowVpnService.setPrepareResult(null)
        VpnController.update(VpnStatus.Idle)
    }

    /** Delivers what was sent, and ends the service once it stopped itself. */
    fun pump() {
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val controller = service ?: Robolectric.buildService(DorlenixVpnService::class.java, intent).also { built ->
                worker?.let { DorlenixVpnService::class.java.getDeclaredField("worker").apply { isAccessible = true }.set(built.get(), it) }
            }.create()
            service = controller
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        if (service?.let { shadowOf(it.get()).isStoppedBySelf } == true) shutDown()
    }

    fun shutDown() {
        service?.destroy()
        service = null
    }
}

/** Waits, delivering the app's Intents to the service meanwhile, until the status matches. */
fun ComposeTestRule.awaitStatus(host: VpnHost, timeoutMs: Long = 30_000, match: (VpnStatus) -> Boolean) =
    waitUntil(timeoutMs) { host.pump(); match(VpnController.status.value) }
