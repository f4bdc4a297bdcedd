package app.dorlenix.vpn

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.dorlenix.vpn.session.SessionStore
import java.util.Base64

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
 * first and the view model gets this test's Application.
 */
fun launchApp(): ActivityScenario<MainActivity> {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    return ActivityScenario.launch(MainActivity::class.java)
}
