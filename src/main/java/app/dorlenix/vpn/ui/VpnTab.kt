/*
 * Builds the main VPN tab. It maps the UI state and the service status to one three-way link state
 * (off, busy, on), then uses that to drive the big connect orb, the titles and the control cards.
 * VpnTab declares the hero and the control column once as composable lambdas. It places them side
 * by side on wide, short screens and stacks them otherwise, under a fixed top bar. A connecting
 * overlay is drawn over everything while a connect phase or a service-side connect is running.
 * Helpers at the bottom turn the state into Russian status strings and format byte counts.
 */
package app.dorlenix.vpn.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dorlenix.vpn.vpn.DorlenixVpnService
import app.dorlenix.vpn.vpn.TrafficStats
import app.dorlenix.vpn.vpn.VpnStatus

import java.util.Locale

import kotlinx.coroutines.delay

@Composable
fun VpnTab(
    state: UiState,
    vpn: VpnStatus,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onRetry: () -> Unit,
    onOpenCountries: () -> Unit,
    onOpenPlans: () -> Unit,
    stats: TrafficStats = TrafficStats(),
    onRefreshIp: () -> Unit = {},
) {
    // The scale is applied to the hero's height and spacing, so the orb area shrinks or grows with
    // it.
    val scale = rememberUiScale()
    // linkState is computed once per composition and passed down, so the orb, the titles and the
    // toggle all agree on the same state.
    val linkState = linkStateOf(state, vpn)
    // Without a subscription the orb is enabled only while the link is busy or on, so a running
    // session can still be stopped even if the subscription lapses.
    val canToggle = state.hasSubscription || linkState != LinkState.OFF
    // Any state other than OFF maps to disconnect, so tapping during a busy phase cancels the
    // attempt instead of starting a second one.
    val onToggle = {
        if (linkState == LinkState.OFF) onConnect() else onDisconnect()
    }

    // Одна разметка описана раз и стоит в обоих режимах (портрет/альбом).

    // Герой с огромной кнопкой — главное на экране любого формата.
    val hero: @Composable () -> Unit = {
        Hero(
            state = state,
            vpn = vpn,
            linkState = linkState,
            scale = scale,
            canToggle = canToggle,
            onToggle = onToggle,
        )
    }

    // Карточка текущего канала + карточка выбора сервера.
    val controls: @Composable () -> Unit = {
        Column(
            verticalArrangement = Arrangement.spacedBy(22.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The IP and traffic card is shown only to subscribers. Without a subscription there
            // is no session to describe.
            if (state.hasSubscription) {
                LinkInfo(state, vpn, stats, onRefreshIp)
            }
            Controls(
                state = state,
                linkState = linkState,
                onToggle = onToggle,
                onRetry = onRetry,
                onOpenCountries = onOpenCountries,
                onOpenPlans = onOpenPlans,
            )
            // The notice is shown before the message, and each banner appears only when its field
            // is non-null. Both can show at once.
            state.notice?.let { Banner(it, Palette.green) }
            state.message?.let { Banner(it) }
        }
    }

    // BoxWithConstraints exposes the available size, which picks the layout. It also lets the
    // overlay below stack on top of the column.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // maxWidth and maxHeight are passed as raw dp values.
        val wide = isWideAndShort(maxWidth.value, maxHeight.value)

        Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
            // Шапка фиксирована и центрируется по всей ширине.
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                contentAlignment = Alignment.TopCenter,
            ) {
                // The 960 cap matches the maxWidth given to ScrollPage in the wide branch, so the
                // top bar lines up with the page content.
                Box(
                    Modifier
                        .widthIn(max = (if (wide) 960 else 560).dp)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.TopStart,
                ) { TopBar(subscriptionLabel(state), state.hasSubscription) }
            }

            // Широкий и низкий экран — страница шире и без вертикального отступа.
            if (wide) {
                ScrollPage(
                    Modifier.weight(1f),
                    centered = true,
                    maxWidth = 960.dp,
                ) {
                    // Both halves get weight 1f, so the hero and the controls split the row width
                    // equally.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.weight(1f)) { hero() }
                        Box(Modifier.weight(1f)) { controls() }
                    }
                }
            } else {
                // In the narrow branch the hero sits above the controls in a single scrolling
                // column.
                ScrollPage(
                    Modifier.weight(1f),
                    topPadding = 22.dp,
                    bottomPadding = 22.dp,
                    centered = true,
                ) {
                    hero()
                    controls()
                }
            }
        }

        // Поверх всего: экран подключения, пока идёт подключение.
        if (state.phase != ConnectPhase.IDLE || vpn is VpnStatus.Connecting) {
            // Cancelling from the overlay calls onDisconnect, the same path as tapping the orb
            // while busy. The overlay is not shown for Reconnecting, which counts as busy
            // elsewhere but leaves the page visible.
            ConnectingScreen(state.connectingSince, onCancel = onDisconnect)
        }
    }
}

@Composable
private fun TopBar(status: String, hasSubscription: Boolean) {
    // The title has weight(1f, fill = false). It takes only the width it needs, but shrinks and
    // ellipsizes before it can push the status chip off screen.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BrandTile(34.dp)
        Spacer(Modifier.width(12.dp))
        Text(
            "DORLENIX VPN",
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            color = Palette.text,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
        Spacer(Modifier.width(8.dp))
        // The chip is green with a subscription and coral without one, whatever the label says.
        StatusChip(status, if (hasSubscription) Palette.green else Palette.coral)
    }
}

@Composable
private fun Hero(
    state: UiState,
    vpn: VpnStatus,
    linkState: LinkState,
    scale: Float,
    canToggle: Boolean,
    onToggle: () -> Unit,
) {
    // Both the vertical gap and the orb box height are multiplied by scale, so the hero keeps its
    // proportions. At scale 0.8 the box is 200dp tall and the gap is 14.4dp.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(18.dp * scale),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(250.dp * scale),
            contentAlignment = Alignment.Center,
        ) {
            val color = linkTint(linkState)
            // The glow is tinted by linkTint and switched on for both busy and on. Only OFF turns
            // it off.
            GlowBackdrop(color, linkState != LinkState.OFF, scale)
            ConnectOrb(
                state = linkState,
                enabled = canToggle,
                scale = scale,
                onClick = onToggle,
            )
        }

        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                text = statusTitle(state, vpn, linkState),
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold,
                color = Palette.text,
            )
            // A null hint removes the subtitle line entirely instead of leaving an empty Text.
            val hint = statusSubtitle(state, vpn, linkState)
            if (hint != null) {
                Text(
                    text = hint,
                    fontSize = 14.sp,
                    color = Palette.muted,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The timer appears only when connectedSince is set, independently of linkState.
            state.connectedSince?.let { ElapsedTimer(it) }
        }
    }
}

@Composable
private fun Controls(
    state: UiState,
    linkState: LinkState,
    onToggle: () -> Unit,
    onRetry: () -> Unit,
    onOpenCountries: () -> Unit,
    onOpenPlans: () -> Unit,
) {
    // Branch order matters. A null data with hasLoaded true means loading ended without an
    // account, so the retry card wins. A null data without hasLoaded is still loading. The
    // subscription check is reached only once data exists.
    when {
        // Загрузка закончилась без данных — ошибка с кнопкой повтора.
        state.data == null && state.hasLoaded -> RetryCard(
            reason = "Не удалось загрузить аккаунт. Проверьте интернет и попробуйте снова.",
            onRetry = onRetry,
        )
        state.data == null -> LoadingLine("Загружаем ваш аккаунт")

        state.hasSubscription -> Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The button mirrors the orb: red "connect" only in OFF, and a ghost "disconnect" in
            // both busy and on.
            PillButton(
                text = if (linkState == LinkState.OFF) "Подключиться" else "Отключиться",
                kind = if (linkState == LinkState.OFF) PillKind.RED else PillKind.GHOST,
                onClick = onToggle,
            )
            // Empty groups show the retry card only after loading has finished, and a loading line
            // before then. statusSubtitle keeps the same rule.
            when {
                state.groups.isNotEmpty() -> CountryCard(state, onOpenCountries)
                state.hasLoaded -> RetryCard(
                    reason = "Серверы не загрузились. Проверьте интернет и попробуйте снова.",
                    onRetry = onRetry,
                )
                else -> LoadingLine("Загружаем серверы")
            }
        }

        else -> {
            // This branch is for users whose account loaded but who have no subscription. It
            // offers plans instead of server controls.
            DorlenixCard(padding = 20.dp, spacing = 14.dp) {
                Text(
                    text = "Выберите тариф, и серверы всех стран станут доступны в один тап.",
                    fontSize = 14.sp,
                    color = Palette.muted,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                PillButton(text = "Выбрать тариф", onClick = onOpenPlans)
            }
        }
    }
}

@Composable
private fun CountryCard(state: UiState, onOpenCountries: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        SectionTitle("Страна")
        // The whole card is clickable and opens the country picker, so the trailing arrow is
        // purely visual.
        DorlenixCard(padding = 14.dp, modifier = Modifier.clickable(onClick = onOpenCountries)) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // A null selectedGroup means automatic choice. The flag, title and subtitle all
                // fall back to the auto-select variants together.
                FlagBadge(state.selectedGroup?.flag ?: "⚡", size = 44.dp)
                Spacer(Modifier.width(14.dp))
                Column(
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier.weight(1f),
                ) {
                    Text(
                        text = state.selectedGroup?.title ?: "Автовыбор",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = Palette.text,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = if (state.selectedGroup == null) {
                            "Самый быстрый из всех стран"
                        } else {
                            "Подключение через эту страну"
                        },
                        fontSize = 12.sp,
                        color = Palette.muted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Icon(
                    Icons.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    tint = Palette.muted,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
    }
}

@Composable
private fun ElapsedTimer(since: Long) {
    // The state is remembered without a key. LaunchedEffect refreshes it, so the first frame uses
    // the time of first composition.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on since, the ticking loop restarts when a new session start time arrives. It is
    // cancelled when the timer leaves composition.
    LaunchedEffect(since) {
        while (true) {
            now.longValue = System.currentTimeMillis()
            delay(1000)
        }
    }
    // The value is clamped at zero so that a start time slightly in the future never yields a
    // negative display.
    val total = ((now.longValue - since) / 1000).coerceAtLeast(0)
    // Hours are not wrapped at 24. For example, 3725 seconds gives 01:02:05, and 90000 seconds
    // gives 25:00:00.
    val text = "%02d:%02d:%02d".format(total / 3600, (total / 60) % 60, total % 60)
    Text(
        text = text,
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.Monospace,
        color = Palette.green,
    )
}

// Состояние линка для экрана: стадия подключения (UiState.phase) перекрывает
// статус сервиса (VpnStatus).
private fun linkStateOf(state: UiState, vpn: VpnStatus): LinkState = when {
    // A non-IDLE phase wins over any service status, even Connected. The screen stays busy until
    // the UI's own connect flow returns to IDLE.
    state.phase != ConnectPhase.IDLE -> LinkState.BUSY
    vpn is VpnStatus.Connected -> LinkState.ON
    // Connecting and Reconnecting both count as busy, so a dropped session shows the busy tint
    // rather than on or off.
    vpn is VpnStatus.Connecting -> LinkState.BUSY
    vpn is VpnStatus.Reconnecting -> LinkState.BUSY
    else -> LinkState.OFF
}

private fun linkTint(linkState: LinkState): Color {
    // The when is exhaustive over LinkState, so adding a state forces a colour choice here.
    return when (linkState) {
        LinkState.OFF -> Palette.slate
        LinkState.BUSY -> Palette.red
        LinkState.ON -> Palette.green
    }
}

private fun subscriptionLabel(state: UiState): String {
    return when {
        // Loading comes first, so no subscription label is shown before the account data arrives.
        state.data == null -> "Загрузка"
        !state.hasSubscription -> "Нет подписки"
        else -> {
            // A subscriber with no subscription object or no days_left is shown as 0 days.
            val days = state.data.subscription?.days_left ?: 0
            "$days ${russianWord(days, "день", "дня", "дней")}"
        }
    }
}

private fun statusTitle(state: UiState, vpn: VpnStatus, linkState: LinkState): String {
    return when {
        // This is checked first because Reconnecting maps to busy. Otherwise a dropped session
        // would read "connecting". It applies only when the UI itself is idle, since a
        // user-started connect takes precedence.
        vpn is VpnStatus.Reconnecting && state.phase == ConnectPhase.IDLE ->
            "Переподключение"
        // PROBING is checked only after ON and OFF. It can only be reached in the busy state,
        // because any non-IDLE phase forces busy.
        linkState == LinkState.ON -> "Защищено"
        linkState == LinkState.OFF -> "Не подключено"
        state.phase == ConnectPhase.PROBING -> "Ищем быстрый сервер"
        else -> "Подключаем"
    }
}

// Подзаголовок — причина и ход подключения, без имён транспортов.
private fun statusSubtitle(state: UiState, vpn: VpnStatus, linkState: LinkState): String? {
    // Связь рвётся во время активной сессии — не врём про защиту.
    if (vpn is VpnStatus.Reconnecting && state.phase == ConnectPhase.IDLE) {
        // The smart cast gives access to attempt and blocked. The suffix tells whether traffic is
        // currently blocked or flowing directly.
        return "Попытка ${vpn.attempt}" +
            (if (vpn.blocked) " · kill switch держит интернет закрытым"
            else " · трафик пока идёт напрямую")
    }
    // Off-state hints follow the same order as Controls: missing data, then missing subscription,
    // then missing servers. A null result means nothing is left to explain.
    return when (linkState) {
        LinkState.OFF ->
            when {
                state.data == null -> if (state.hasLoaded) {
                    "Нет связи с сервером"
                } else {
                    "Загружаем данные"
                }
                !state.hasSubscription -> "Нужна подписка, чтобы подключиться"
                // Reached only with a subscription and data; empty groups are still pending until
                // loading has finished, as in Controls.
                state.groups.isEmpty() -> if (state.hasLoaded) {
                    "Серверы не загрузились"
                } else {
                    "Серверы загружаются"
                }
                else -> null
            }
        // Busy here covers a user connect (probing or not) and a service-side Connecting.
        // Reconnecting with an idle phase has already returned above.
        LinkState.BUSY ->
            if (state.phase == ConnectPhase.PROBING) {
                "Выбираем сервер с лучшей скоростью"
            } else {
                "Это займёт несколько секунд"
            }
        // The active server name is used when known. Otherwise a generic protected message is
        // shown.
        LinkState.ON -> state.activeServerName ?: "Трафик защищён"
    }
}

@Composable
private fun LinkInfo(
    state: UiState,
    vpn: VpnStatus,
    stats: TrafficStats,
    onRefreshIp: () -> Unit,
) {
    // Speed rows need a live Connected session. Reconnecting hides them even though the card stays
    // visible.
    val connected = vpn is VpnStatus.Connected
    // blocked is true only while reconnecting with the block flag set. In that state the real IP
    // is hidden and a lock icon replaces the globe.
    val blocked = vpn is VpnStatus.Reconnecting && vpn.blocked
    DorlenixCard(padding = 14.dp, spacing = 12.dp) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Icon(
                if (blocked) Icons.Filled.Lock else Icons.Filled.Public,
                contentDescription = null,
                tint = Palette.muted,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(10.dp))
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
                Text("Ваш IP", fontSize = 12.sp, color = Palette.muted)
                // Blocked is checked before the known IP, so a cached address is not shown while
                // traffic is held closed. Checking is shown only when no address is known yet.
                val ipText = when {
                    blocked -> "Скрыт: интернет заблокирован"
                    // The country is appended only when present, so a bare IP is shown without the
                    // separator.
                    state.ip != null -> state.ip.ip + (state.ip.country?.let { "  ·  $it" } ?: "")
                    state.ipChecking -> "Определяем…"
                    else -> "Не определён"
                }
                Text(
                    ipText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.Monospace,
                    color = Palette.text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Видно, идёт ли выход наружу через VPN.
            state.ip?.let { ip ->
                if (!blocked) {
                    // The chip is green when the IP was seen going through the VPN and coral when
                    // it was the device's own address. It is skipped while blocked.
                    StatusChip(
                        if (ip.viaVpn) "через VPN" else "реальный",
                        if (ip.viaVpn) Palette.green else Palette.coral,
                    )
                    Spacer(Modifier.width(6.dp))
                }
            }
            // The refresh icon stays tappable in every state, including blocked. Refreshing is
            // left to the caller through onRefreshIp.
            Icon(
                Icons.Filled.Refresh,
                contentDescription = "Проверить IP",
                tint = Palette.muted,
                modifier = Modifier
                    .size(22.dp)
                    .clickable(onClick = onRefreshIp),
            )
        }

        if (connected) {
            HairlineDivider()
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Speeds are formatted by the service's shared speedText, while session totals
                // below use bytesText from this file.
                SpeedCell(
                    icon = Icons.Filled.ArrowDownward,
                    label = "Загрузка",
                    value = DorlenixVpnService.speedText(stats.downSpeed),
                    color = Palette.green,
                    modifier = Modifier.weight(1f),
                )
                SpeedCell(
                    icon = Icons.Filled.ArrowUpward,
                    label = "Отдача",
                    value = DorlenixVpnService.speedText(stats.upSpeed),
                    color = Palette.blue,
                    modifier = Modifier.weight(1f),
                )
            }
            // The session totals come from the same stats object as the speed values above.
            Text(
                "Трафик за сессию: ↓ ${bytesText(stats.downBytes)}  ↑ ${bytesText(stats.upBytes)}",
                fontSize = 12.sp,
                color = Palette.muted,
            )
        }
    }
}

@Composable
private fun SpeedCell(
    icon: ImageVector,
    label: String,
    value: String,
    color: Color,
    modifier: Modifier,
) {
    Row(modifier = modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(label, fontSize = 12.sp, color = Palette.muted)
            Text(
                value,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                color = Palette.text,
                maxLines = 1,
            )
        }
    }
}

/** Байты в человечьи единицы. */
fun bytesText(bytes: Long): String {
    // Units step by 1024, and the list length caps the loop at ТБ. Larger values stay in
    // terabytes, for example 2048 ТБ.
    val units = listOf("Б", "КБ", "МБ", "ГБ", "ТБ")
    var value = bytes.toDouble()
    var unit = 0
    // Zero and negative inputs skip the loop and print as whole bytes.
    while (value >= 1024 && unit < units.size - 1) {
        value /= 1024
        unit++
    }
    // Plain bytes and any value of 100 or more are truncated to an integer. Smaller scaled values
    // keep one decimal place. For example, 500 gives "500 Б", 1536 gives "1.5 КБ", and 150000
    // gives "146 КБ".
    return if (unit == 0 || value >= 100) {
        "${value.toInt()} ${units[unit]}"
    } else {
        // Locale.ROOT keeps a dot as the decimal separator whatever the device language.
        String.format(Locale.ROOT, "%.1f %s", value, units[unit])
    }
}
