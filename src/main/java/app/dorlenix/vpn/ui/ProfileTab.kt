/*
 * Builds the profile tab: a scrolling page with a header, setting cards and buttons, plus four
 * sheets drawn on top of it. The page reads only from the UiState passed in and sends every action
 * to AppViewModel: switching tabs, opening links, logging out or uploading an avatar. Four
 * remembered flags decide which sheets are open; a row or button sets its flag, and the sheet's
 * onClose clears it. A picked photo goes from the launcher into a coroutine that converts and
 * uploads it, and any failure is stored in avatarError, which appears as a banner under the
 * header.
 */
package app.dorlenix.vpn.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

// ── Профиль ──

@Composable
fun ProfileTab(state: UiState, vm: AppViewModel) {
    val context = LocalContext.current
    // remember keeps these flags across recompositions only, so every sheet starts closed whenever
    // the tab re-enters composition.
    var showName by remember { mutableStateOf(false) }
    var showCode by remember { mutableStateOf(false) }
    var showPromo by remember { mutableStateOf(false) }
    var showAccount by remember { mutableStateOf(false) }
    var avatarError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The picker calls back with a null uri when the user cancels, so nothing starts and any
    // earlier error banner stays as it was.
    val photoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) {
            // The scope belongs to this composition, so leaving the tab cancels a conversion or
            // upload that is still in progress.
            scope.launch {
                // Clearing the error first removes the banner from a previous attempt while the
                // new one runs.
                avatarError = null
                try {
                    // AvatarPhoto.jpeg возвращает null, если фото не удалось прочитать.
                    val bytes = AvatarPhoto.jpeg(context, uri)
                        ?: throw AppError("Не удалось открыть это фото. Выберите другое")
                    vm.uploadAvatar(bytes)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the coroutine ends normally instead of the
                    // generic catch below showing it as an error message.
                    throw e
                } catch (e: Exception) {
                    // Every other failure, including the AppError thrown above for an unreadable
                    // photo, is turned into text by messageFor and shown in the banner.
                    avatarError = vm.messageFor(e)
                }
            }
        }
    }

    val data = state.data
    // The dash stands in when data, user or id is missing; the click handler of the profile ID row
    // checks for this same string, so both places must change together.
    val telegramId = data?.user?.telegram_id?.toString() ?: "—"
    // A missing or blank username falls back to the default support link; otherwise the username
    // is appended to the link prefix.
    val supportUrl = data?.config?.support_username?.takeIf { it.isNotBlank() }
        ?.let { "https://t.me/$it" } ?: "https://t.me/example_support"
    val channelUrl = data?.config?.channel_url?.takeIf { it.isNotBlank() }
        ?: "https://t.me/example_channel"

    // A label appears only for a positive limit, for example 2 devices with a limit of 5 gives
    // "2/5"; a limit of zero or less gives null, so the row shows no label.
    val deviceLimitText = if (state.deviceLimit > 0) {
        "${state.devices.size}/${state.deviceLimit}"
    } else null

    ScrollPage(contentSpacing = 22.dp) {
        ProfileTopBar(
            onQrClick = { showCode = true },
            onEditClick = { showName = true },
        )
        ProfileHeader(
            name = state.profileName ?: "Ваш аккаунт",
            subtitle = headerSubtitle(state),
            avatarUrl = data?.user?.avatar_url?.let { System.getProperty("dorlenix.media.base", "https://media.example") + it },
            onChangeAvatar = {
                photoPicker.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                )
            },
        )
        avatarError?.let { Banner(it) }

        // This button sets the same flag as the QR icon in the top bar, so both open
        // DeviceCodeSheet.
        PillButton(
            "Добавить устройство по QR",
            onClick = { showCode = true },
            leading = { Icon(Icons.Filled.QrCode, contentDescription = null) },
        )

        DorlenixCard(padding = 16.dp, spacing = 16.dp) {
            SettingRow(
                title = "Подписка",
                value = if (state.hasSubscription) "Активна" else "Нет",
                icon = Icons.Filled.CreditCard,
                color = Palette.red,
                onClick = { vm.setTab(MainTab.PLANS) },
            )
            HairlineDivider()
            SettingRow(
                title = "Промокод",
                icon = Icons.Filled.ConfirmationNumber,
                color = Palette.orange,
                onClick = { showPromo = true },
            )
        }

        DorlenixCard(padding = 16.dp) {
            SettingRow(
                title = "Мои устройства",
                value = deviceLimitText,
                icon = Icons.Filled.Devices,
                color = Palette.blue,
                onClick = { vm.setTab(MainTab.DEVICES) },
            )
        }

        ConnectionSettingsCards(state, vm)

        DorlenixCard(padding = 16.dp, spacing = 16.dp) {
            SettingRow(
                title = "Управление аккаунтом",
                icon = Icons.Filled.AccountCircle,
                color = Palette.slate,
                onClick = { showAccount = true },
            )
            HairlineDivider()
            SettingRow(
                title = "Помощь и поддержка",
                value = "Написать",
                icon = Icons.Filled.Forum,
                color = Palette.violet,
                onClick = { vm.openUrl(supportUrl) },
            )
            HairlineDivider()
            SettingRow(
                title = "Канал и новости",
                icon = Icons.Filled.Campaign,
                color = Palette.blue,
                onClick = { vm.openUrl(channelUrl) },
            )
            HairlineDivider()
            SettingRow(
                title = "Профиль ID",
                value = telegramId,
                icon = Icons.Filled.Tag,
                color = Palette.slate,
                onClick = { if (telegramId != "—") copyToClipboard(context, telegramId) },
            )
        }

        PillButton(
            "Выйти",
            onClick = { vm.logout() },
            kind = PillKind.GHOST,
        )

        Text(
            "Версия приложения: 1.4.0",
            color = Palette.muted,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 2.dp),
        )
    }

    // The sheets sit after the page, so they are drawn only while their flag is true, and each one
    // closes by clearing its own flag.
    if (showName) {
        // The editor starts empty when no name is set, while the header shows a default text
        // instead.
        NameSheet(vm, initialName = state.profileName ?: "", onDismiss = { showName = false })
    }
    if (showCode) DeviceCodeSheet(vm, onDismiss = { showCode = false })
    if (showPromo) PromoSheet(vm, onDismiss = { showPromo = false })
    if (showAccount) AccountSheet(vm, onDismiss = { showAccount = false })
}

/** Служебная строка шапки: кнопка QR добавления устройства и «Изм.»,
 *  открывающая редактирование имени. */
@Composable
private fun ProfileTopBar(onQrClick: () -> Unit, onEditClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(Palette.cardHigh)
                .clickable(onClick = onQrClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.QrCode,
                "Добавить устройство по QR",
                modifier = Modifier.size(20.dp),
                tint = Palette.text,
            )
        }
        // The weighted spacer takes all free width, pushing the edit pill to the right edge.
        Spacer(Modifier.weight(1f))
        Box(
            modifier = Modifier
                .height(40.dp)
                .clip(RoundedCornerShape(50))
                .background(Palette.cardHigh)
                .clickable(onClick = onEditClick)
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text("Изм.", color = Palette.red, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Шапка: крупный аватар, имя и короткая строка статуса. */
@Composable
private fun ProfileHeader(
    name: String,
    subtitle: String,
    avatarUrl: String?,
    onChangeAvatar: () -> Unit,
) {
    val scale = rememberUiScale()
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The avatar grows with the UI scale; for example, a scale of 1.25 gives 120dp.
        AvatarImage(avatarUrl, size = 96.dp * scale, onClick = onChangeAvatar)
        Text(
            name,
            color = Palette.text,
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(subtitle, color = Palette.muted, fontSize = 14.sp)
    }
}

/**
 * The checks run in order: no data gives the loading text, no subscription gives the empty text,
 * and only then is the day count built.
 */
private fun headerSubtitle(state: UiState): String {
    val data = state.data ?: return "Загружаем аккаунт"
    if (!state.hasSubscription) return "Подписки пока нет"
    // A missing subscription object or days_left becomes 0, so an active subscription without that
    // data still yields a count of 0 with the word form russianWord picks for 0.
    val days = data.subscription?.days_left ?: 0
    return "Подписка активна · ${days} ${russianWord(days, "день", "дня", "дней")}"
}

/** Копирует строку в системный буфер обмена. */
private fun copyToClipboard(context: Context, text: String) {
    // If the service is missing or is not a ClipboardManager, the cast yields null and the copy is
    // skipped silently.
    val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        ?: return
    // The fixed string is the label of the clip, and the copied text itself is the second
    // argument.
    manager.setPrimaryClip(ClipData.newPlainText("DORLENIX VPN", text))
}
