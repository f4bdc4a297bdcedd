/*
 * Renders the VPN plans tab with Jetpack Compose. It reads plans, balance, the pending payment and
 * status messages from UiState, and it sends purchase, payment-check, open-page and cancel actions
 * to AppViewModel. PlansTab filters the plans by tier, sorts them by duration and resolves one
 * selected plan. It passes that plan to the feature card, the plan rows and a pay bar pinned to
 * the bottom. Tier and selection are kept in rememberSaveable state, so they survive recreation.
 * The extensions at the end derive months, period titles and per-day discounts from PlanInfo.
 */
package app.dorlenix.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dorlenix.vpn.api.PlanInfo

/** Plans list, plan features, payment status and the pay bar. */
@Composable
fun PlansTab(state: UiState, model: AppViewModel) {
    // Only the value 1 selects bypass plans in the filter below, so any other value shows the
    // plans without bypass.
    var tier by rememberSaveable { mutableStateOf(0) } // 0 без обхода, 1 с обходом
    // Null means the user has made no explicit choice. The id is kept when the tier changes, so it
    // may match no plan in the new tier, and then the fallback below applies.
    var selectedId by rememberSaveable { mutableStateOf<Int?>(null) }
    // Without loaded data the balance counts as zero, which hides the pay-from-balance button for
    // any plan priced above zero.
    val balance = state.data?.user?.balance_rub ?: 0.0
    val all = state.data?.plans.orEmpty()
    // Ascending duration matters because discountPercent takes the first element of this list as
    // its baseline.
    val plans = all.filter { it.isBypass == (tier == 1) }.sortedBy { it.duration_days }
    // Resolves the selection in order: the stored id if it exists in this tier, then the first
    // popular plan, then the first plan. The result is null only when the tier has no plans.
    val selected = plans.firstOrNull { it.id == selectedId }
        ?: plans.firstOrNull { it.is_popular } ?: plans.firstOrNull()

    Box(Modifier.fillMaxSize()) {
        ScrollPage(bottomPadding = 20.dp) {
            Text("Тарифы", color = Palette.text, fontSize = 28.sp, fontWeight = FontWeight.SemiBold)

            // The payment card appears only while a payment is pending, above the tier switch.
            state.pendingPayment?.let { pay -> PaymentCard(pay, state.paymentCheck, model) }

            TierSwitch(listOf("Без обхода", "С обходом"), tier, { tier = it })

            selected?.let { PlanFeatures(it) }

            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                plans.forEach { plan ->
                    val disc = plan.discountPercent(plans)
                    // A click only stores the id; the highlight moves on the next recomposition,
                    // when selected is derived again.
                    PlanRow(plan, selected?.id == plan.id, disc) { selectedId = plan.id }
                }
            }
            // An empty tier also shows this loading line, even when data has already arrived.
            if (plans.isEmpty()) LoadingLine("Загружаем тарифы")

            state.notice?.let { Banner(it, Palette.green) }
            state.message?.let { Banner(it) }

            // PayBar overlays the scroll content, so this gap keeps the last rows reachable; it is
            // added only when a bar is actually drawn.
            if (selected != null) Spacer(Modifier.height(190.dp)) // room for the fixed pay bar
        }
        // The pay bar is drawn after ScrollPage inside the same Box, so it sits on top of the
        // list, anchored at the bottom.
        selected?.let { plan ->
            PayBar(plan, balance, state.loading, { p, m -> model.purchase(p, m) },
                Modifier.align(Alignment.BottomCenter))
        }
        // Drawn last, so the overlay covers both the page and the pay bar while loading.
        if (state.loading) LoadingOverlay()
    }
}

@Composable
private fun PaymentCard(payment: PendingPayment, check: PaymentCheck, model: AppViewModel) {
    DorlenixCard(padding = 18.dp, spacing = 16.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(Palette.cardHigh),
                contentAlignment = Alignment.Center,
            ) {
                // The icon follows the check state; every state other than CHECKING and FAILED
                // shows the clock.
                when (check) {
                    PaymentCheck.CHECKING -> CircularProgressIndicator(
                        Modifier.size(20.dp), color = Palette.text, strokeWidth = 2.dp,
                    )
                    PaymentCheck.FAILED -> Icon(
                        Icons.Filled.Warning, null, Modifier.size(20.dp), tint = Palette.coral,
                    )
                    else -> Icon(
                        Icons.Filled.Schedule, null, Modifier.size(20.dp), tint = Palette.orange,
                    )
                }
            }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(paymentTitle(check), color = Palette.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Text(payment.planTitle + " · обычно это занимает до минуты",
                    color = Palette.muted, fontSize = 12.sp, maxLines = 2,
                    overflow = TextOverflow.Ellipsis)
            }
        }
        // Disabled during CHECKING so that a new check cannot start while one is still running.
        PillButton(
            text = "Проверить оплату",
            enabled = check != PaymentCheck.CHECKING,
        ) { model.checkPayment() }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            PillButton("Открыть оплату", kind = PillKind.GHOST, modifier = Modifier.weight(1f)) {
                model.openPaymentPage()
            }
            PillButton("Отменить", kind = PillKind.GHOST, modifier = Modifier.weight(1f)) {
                model.cancelPayment()
            }
        }
    }
}

/**
 * Mirrors the icon choice in PaymentCard, falling back to the waiting text for the other states.
 */
private fun paymentTitle(check: PaymentCheck): String = when (check) {
    PaymentCheck.CHECKING -> "Проверяем оплату"
    PaymentCheck.FAILED -> "Не удалось проверить"
    else -> "Ждём оплату"
}

@Composable
private fun PlanFeatures(plan: PlanInfo) {
    DorlenixCard(padding = 18.dp, spacing = 14.dp) {
        // A limit of zero or below leaves the traffic row out of the card.
        if (plan.traffic_limit_gb > 0) FeatureRow(Icons.Filled.SwapVert, "${plan.traffic_limit_gb} ГБ трафика в месяц")
        if (plan.device_limit > 0) {
            // Passes the count with the three Russian noun forms, so the wording agrees with the
            // device number.
            val rod = russianWord(plan.device_limit, "устройство", "устройства", "устройств")
            FeatureRow(Icons.Filled.PhoneAndroid, "До ${plan.device_limit} $rod")
        }
        FeatureRow(Icons.Filled.Public, "Серверы всех стран")
        FeatureRow(Icons.Filled.AutoAwesome, "Автовыбор самого быстрого сервера")
    }
}

@Composable
private fun FeatureRow(icon: ImageVector, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(Palette.cardHigh),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, null, Modifier.size(16.dp), tint = Palette.red) }
        Spacer(Modifier.width(14.dp))
        Text(text, color = Palette.text, fontSize = 16.sp)
    }
}

@Composable
private fun PlanRow(plan: PlanInfo, selected: Boolean, discount: Int, onClick: () -> Unit) {
    val months = plan.months
    // Divides by months, which is never below 1, and truncates to whole rubles. For example, 1500
    // over 90 days gives 3 months, so 500.
    val perMonth = (plan.price_rub / months).toInt()
    // When the row is not selected the border is transparent rather than absent, so selecting a
    // row does not change its size.
    DorlenixCard(
        modifier = Modifier
            .clickable(onClick = onClick)
            .border(
                1.5.dp,
                if (selected) Palette.red.copy(alpha = 0.8f) else Color.Transparent,
                RoundedCornerShape(24.dp),
            ),
        padding = 16.dp,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                if (selected) Icons.Filled.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
                null, Modifier.size(22.dp),
                tint = if (selected) Palette.red else Palette.muted,
            )
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(plan.periodTitle(), color = Palette.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    if (plan.is_popular) "Самый выгодный · по $perMonth ₽ в месяц"
                    else "по $perMonth ₽ в месяц",
                    color = Palette.muted, fontSize = 12.sp,
                )
            }
            // Shows the badge only for a positive discount, so the baseline plan and dearer plans
            // show none.
            if (discount > 0) {
                Text("−$discount %",
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Palette.red)
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(8.dp))
            }
            // The price is truncated toward zero, so 299.9 displays as 299.
            Text("${plan.price_rub.toInt()} ₽", color = Palette.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun PayBar(
    plan: PlanInfo, balance: Double, loading: Boolean,
    onPay: (PlanInfo, String) -> Unit, modifier: Modifier = Modifier,
) {
    // The same truncated price is used in both button labels, while the balance check below
    // compares against the exact Double.
    val price = plan.price_rub.toInt()
    Box(modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.92f)), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier.widthIn(max = MaxContentWidth).fillMaxWidth()
                .padding(horizontal = 20.dp).padding(top = 12.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("${plan.periodTitle()} · итого $price ₽",
                modifier = Modifier.fillMaxWidth(), color = Palette.muted, fontSize = 12.sp,
                textAlign = TextAlign.Center)
            // The second argument names the payment method that model.purchase receives, here
            // "sbp".
            PillButton("Оплатить $price ₽ через СБП", enabled = !loading) { onPay(plan, "sbp") }
            // Offered only when the balance covers the exact price; otherwise the SBP button is
            // the only way to pay.
            if (balance >= plan.price_rub) {
                PillButton("Оплатить с баланса", kind = PillKind.GHOST, enabled = !loading) { onPay(plan, "balance") }
            }
        }
    }
}

// ---- plan helpers ----

val PlanInfo.isBypass: Boolean get() = access_mode.equals("bypass", ignoreCase = true)
/**
 * Uses integer division with a floor of 1. So 10 days gives 1, 45 gives 1, and 365 gives 12.
 */
private val PlanInfo.months: Int get() = maxOf(1, duration_days / 30)

private fun PlanInfo.periodTitle(): String {
    // Built from months, so a 7-day plan is titled as one month.
    val n = months
    return "На $n " + russianWord(n, "месяц", "месяца", "месяцев")
}

/** Per-day discount versus the first (shortest) plan of the same tier. */
private fun PlanInfo.discountPercent(tierPlans: List<PlanInfo>): Int {
    // The baseline is simply the first element, so callers must pass the list sorted by duration.
    // An empty list yields 0.
    val base = tierPlans.firstOrNull() ?: return 0
    // Guards both divisions below against zero or negative durations and a zero baseline price.
    if (base.duration_days <= 0 || base.price_rub <= 0 || duration_days <= 0) return 0
    val basePerDay = base.price_rub / base.duration_days
    val thisPerDay = price_rub / duration_days
    // For example, a baseline of 300 over 30 days costs 10 per day. A plan of 750 over 90 days
    // costs 8.33 per day, giving 1 − 0.833 = 0.1667, which is 16.67 percent.
    val disc = (1 - thisPerDay / basePerDay) * 100
    // toInt truncates 16.67 to 16, and a plan that costs more per day gives a negative value,
    // which is clamped to 0.
    return maxOf(0, disc.toInt())
}
