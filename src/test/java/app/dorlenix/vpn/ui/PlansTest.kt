/*
 * Drives the plans screen through a whole purchase on the signed-in demo account. An SBP payment
 * opens its URL in another activity and stays pending until the server's payment record is marked
 * paid. A purchase from balance is refused. After activation, the view model loads its server
 * groups, and the test checks their titles in order.
 */
package app.dorlenix.vpn.ui

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.dorlenix.vpn.launchApp
import app.dorlenix.vpn.model
import app.dorlenix.vpn.shutDown
import app.dorlenix.vpn.signInDemo
import app.dorlenix.vpn.startStandIn
import app.dorlenix.vpn.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1800dp")
class PlansTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val server = startStandIn()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun stop() = server.shutDown()

    @Test
    fun sbpPaymentWaitsBalanceIsRefusedAndAPaidPaymentActivates() {
        server.signInDemo()
        launchApp().use { scenario ->
            val model = scenario.model()
            compose.onNodeWithText("Тарифы").performClick()
            compose.waitForText("Оплатить 999 ₽ через СБП")
            compose.onNodeWithText("Оплатить 999 ₽ через СБП").performClick()
            compose.waitForText("Ждём оплату")
            val payment = model.state.value.pendingPayment!!
            // The pay button must open payment.url. Robolectric's nextStartedActivity takes the
            // intent it returns off the queue, so the later check sees only the intent sent by
            // Открыть оплату.
            assertEquals(payment.url, shadowOf(app).nextStartedActivity.dataString)

            // Checking before the server records the payment must leave the waiting state on
            // screen.
            compose.onNodeWithText("Проверить оплату").performClick()
            compose.waitForText("Ждём оплату")
            compose.onNodeWithText("Открыть оплату").performClick()
            assertEquals(payment.url, shadowOf(app).nextStartedActivity.dataString)
            compose.onNodeWithText("Отменить").performClick()
            compose.onNodeWithText("Ждём оплату").assertDoesNotExist()

            // The purchase is called on the model directly with the first plan. The demo balance
            // does not cover it, so the server's refusal text must appear.
            model.purchase(model.state.value.data!!.plans!!.first(), "balance")
            compose.waitForText("Недостаточно средств на балансе")

            compose.onNodeWithText("Оплатить 999 ₽ через СБП").performClick()
            compose.waitForText("Ждём оплату")
            // The payment is marked paid directly in the server's payments map, keyed by the id of
            // the new pending payment.
            server.payments.getValue(model.state.value.pendingPayment!!.id).status = "paid"
            compose.onNodeWithText("Проверить оплату").performClick()
            compose.waitForText("Оплата получена, подписка активна")
            compose.waitUntil(10_000) { scenario.model().state.value.groups.isNotEmpty() }
            assertEquals(listOf("Германия", "Нидерланды", "Турция"), model.state.value.groups.map { it.title })
        }
    }
}
