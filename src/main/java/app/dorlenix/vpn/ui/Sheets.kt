/*
 * Bottom sheets for account actions: signing in with a typed or scanned code, showing a one-time
 * code as text and QR for another device with a live countdown, editing the profile name,
 * redeeming a promo code, and deleting the account. Each sheet keeps its own remembered Compose
 * state and hands the real work to AppViewModel. Quick actions call the view model directly and
 * close the sheet. Slower ones run in a coroutine from rememberCoroutineScope: they raise a busy
 * flag, wrap the call in runCatching, and turn a failure into banner text via vm.messageFor. The
 * private helpers at the end scan QR codes with the ML Kit code scanner, draw QR bitmaps with
 * ZXing, normalize and split codes, and format the remaining lifetime.
 */
package app.dorlenix.vpn.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlin.math.max
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Read only by remainingText; 300 seconds matches the five minutes promised in the device-code
 * sheet's text.
 */
private const val CODE_LIFETIME_SECONDS = 300L
/**
 * Shortest normalized code that either sign-in path accepts; "ab-12" normalizes to "AB12", exactly
 * 4 characters, so it passes.
 */
private const val MIN_CODE_LENGTH = 4

// MARK: - Вход по коду (ввод кода или QR)

@Composable
fun CodeSignInSheet(
    vm: AppViewModel,
    loading: Boolean,
    onDismiss: () -> Unit,
) {
    // Captured during composition because scanQrCode runs later from a click callback, where
    // LocalContext cannot be read.
    val context = LocalContext.current
    var code by remember { mutableStateOf("") }
    var scanError by remember { mutableStateOf<String?>(null) }
    // Recomputed on every recomposition from the raw field text, so the button's enabled check and
    // the submitted value always agree while the field still shows dashes and spaces as typed.
    val normalized = normalizeCode(code)

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Palette.background) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            DorlenixCard(horizontalPadding = 18.dp, verticalPadding = 8.dp) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Info, null, tint = Palette.red, modifier = Modifier.size(22.dp))
                    Text(
                        "  Вход по токену",
                        color = Palette.text,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 15.5.sp,
                    )
                }
                Spacer(Modifier.height(10.dp))
                BulletLine("История оплат и пополнения баланса", Icons.Filled.Star)
                BulletLine("Авто-продление подписки", Icons.Filled.Refresh)
                BulletLine("Управление устройствами и подпиской", Icons.Filled.Settings)
            }

            // Сканирование QR
            PillButton(
                text = "Сканировать QR-код",
                leading = { Icon(Icons.Filled.QrCodeScanner, contentDescription = null) },
                enabled = !loading,
            ) {
                // The result arrives later through the scanner's listeners. A long enough code
                // signs in and closes the sheet at once; anything else only sets scanError, which
                // the banner below shows.
                scanQrCode(
                    context = context,
                    onCode = { raw ->
                        val value = normalizeCode(raw)
                        if (value.length >= MIN_CODE_LENGTH) {
                            vm.signInWithCode(value)
                            onDismiss()
                        } else {
                            scanError = "Этот QR-код не подходит для входа"
                        }
                    },
                    onError = { scanError = it },
                )
            }
            // Nothing in this sheet resets scanError to null, so the banner stays until a later
            // scan error replaces it or the sheet leaves composition.
            scanError?.let { Banner(it) }

            InputField(
                value = code,
                onValueChange = { code = it },
                label = "Введите код",
                icon = Icons.Filled.Tag,
                keyboardCapitalization = KeyboardCapitalization.Characters,
            )
            // loading is owned by the caller and also disables both buttons while it is true.
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp).align(Alignment.CenterHorizontally),
                    color = Palette.text,
                )
            }
            PillButton(
                text = "Войти",
                enabled = normalized.length >= MIN_CODE_LENGTH && !loading,
            ) {
                // Sends the normalized value, not the raw field text.
                vm.signInWithCode(normalized)
                onDismiss()
            }
        }
    }
}

// MARK: - QR-код для входа на другом устройстве

@Composable
fun DeviceCodeSheet(vm: AppViewModel, onDismiss: () -> Unit) {
    // Tied to this sheet, so a request still running is cancelled when the sheet leaves
    // composition.
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf<String?>(null) }
    // Stays 0 until the first code arrives; the countdown text is only shown once code is
    // non-null, and both are set in the same onSuccess.
    var issuedAt by remember { mutableLongStateOf(0L) }
    // Refreshed once a second by the effect below so the countdown text recomposes.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    var loading by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<String?>(null) }

    // Shared by the first-show effect and the new-code button. On failure, code and issuedAt keep
    // their old values, so the previous QR and countdown stay on screen with the error banner
    // under them.
    fun issue() {
        scope.launch {
            loading = true
            failure = null
            runCatching { vm.requestLoginCode() }
                .onSuccess { code = it; issuedAt = System.currentTimeMillis() }
                .onFailure { failure = vm.messageFor(it) }
            loading = false
        }
    }

    // Keyed on Unit, so the first code is requested once when the sheet first composes.
    LaunchedEffect(Unit) { issue() }
    // Keyed on issuedAt, so each new code restarts the ticker and refreshes now at once instead of
    // up to a second later; the loop ends only when the key changes or the sheet leaves
    // composition.
    LaunchedEffect(issuedAt) {
        // Обратный отсчёт жизни кода.
        while (true) {
            now = System.currentTimeMillis()
            delay(1000)
        }
    }
    // Rebuilt only when code changes, not on each one-second tick; stays null until a code exists,
    // which QrBlock shows as a spinner.
    val qr = remember(code) { code?.let { qrBitmap(it) } }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Palette.background) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "Откройте DORLENIX VPN на новом устройстве, отсканируйте " +
                    "QR-код или введите код. Код работает один раз и действует 5 минут.",
                color = Palette.muted,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )

            QrBlock(qr)

            code?.let { current ->
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Splits the code in two for easier reading, e.g. "ABCDEF" becomes "ABC DEF".
                    Text(
                        spaced(current),
                        color = Palette.text,
                        fontSize = 34.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                    )
                    // Example: 65 seconds after issue, 300 − 65 = 235 seconds remain, shown as
                    // 3:55.
                    Text(remainingText(issuedAt, now), color = Palette.muted, fontSize = 12.sp)
                }
            }
            failure?.let { Banner(it) }
            // Disabled while a request is in flight, so two issue calls cannot overlap.
            PillButton(
                text = "Новый код",
                kind = PillKind.GHOST,
                enabled = !loading,
            ) { issue() }
        }
    }
}

@Composable
private fun QrBlock(bitmap: Bitmap?) {
    // The 252dp white tile around a 220dp image leaves a 16dp light margin on every side, keeping
    // the code scannable on a dark sheet.
    Box(
        modifier = Modifier
            .size(252.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(Color.White),
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap != null) {
            // FilterQuality.None draws the 512-pixel bitmap at 220dp without smoothing, so module
            // edges stay sharp.
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = "QR-код для входа",
                modifier = Modifier.size(220.dp),
                filterQuality = FilterQuality.None,
            )
        } else {
            CircularProgressIndicator(color = Color.Black)
        }
    }
}

// MARK: - Имя пользователя

@Composable
fun NameSheet(vm: AppViewModel, initialName: String, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // initialName only seeds the state on first composition; a later change to the parameter does
    // not reset what was typed.
    var name by remember { mutableStateOf(initialName) }
    var saving by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<String?>(null) }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Palette.background) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            BrandTile(modifier = Modifier.align(Alignment.CenterHorizontally), size = 88.dp)
            SectionTitle("Имя пользователя")
            InputField(
                value = name,
                onValueChange = { name = it.take(32) },
                label = "Например, Анна",
                icon = Icons.Filled.AccountCircle,
            )
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    "Допустимы буквы, цифры, пробелы, дефисы, апострофы " +
                        "и нижние подчёркивания.",
                    modifier = Modifier.weight(1f),
                    color = Palette.muted,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.width(12.dp))
                Text("${name.length}/32", color = Palette.muted, fontSize = 12.sp)
            }
            failure?.let { Banner(it) }
            // Enabled only when isValidProfileName accepts the current text and no save is
            // running.
            PillButton(
                text = "Сохранить",
                enabled = !saving && isValidProfileName(name),
            ) {
                // Trimmed before the coroutine starts, so the saved value is the text on screen at
                // tap time.
                val trimmed = name.trim()
                // Set before launching so the button disables in the same frame, blocking a second
                // tap during the save.
                saving = true
                failure = null
                scope.launch {
                    runCatching { vm.saveName(trimmed) }
                        .onSuccess { onDismiss() }
                        .onFailure { failure = vm.messageFor(it) }
                    // Reset after either outcome; on success onDismiss has already run.
                    saving = false
                }
            }
            PillButton(text = "Отмена", kind = PillKind.GHOST) { onDismiss() }
        }
    }
}

// MARK: - Промокод

@Composable
fun PromoSheet(vm: AppViewModel, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // result and failure are both cleared before each attempt and only one of them is set
    // afterwards, so at most one banner shows.
    var result by remember { mutableStateOf<String?>(null) }
    var failure by remember { mutableStateOf<String?>(null) }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Palette.background) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            SectionTitle("Промокод")
            InputField(
                value = code,
                onValueChange = { code = it },
                label = "Введите код",
                icon = Icons.Filled.ConfirmationNumber,
                keyboardCapitalization = KeyboardCapitalization.Characters,
            )
            PillButton(
                text = "Применить",
                enabled = code.isNotBlank() && !busy,
            ) {
                // Trimmed and uppercased but, unlike normalizeCode, inner spaces and punctuation
                // are kept: " ab-12 " is sent as "AB-12".
                val promo = code.trim().uppercase()
                busy = true
                result = null
                failure = null
                scope.launch {
                    runCatching { vm.redeemPromo(promo) }
                        .onSuccess { result = it }
                        .onFailure { failure = vm.messageFor(it) }
                    busy = false
                }
            }
            // Success text from redeemPromo, shown in green; errors use Banner's default color.
            result?.let { Banner(it, color = Palette.green) }
            failure?.let { Banner(it) }
        }
    }
}

// MARK: - Удаление аккаунта

@Composable
fun AccountSheet(vm: AppViewModel, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Deletion takes two steps: the red button only opens the dialog, and the request is sent from
    // its confirm button.
    var confirmDelete by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<String?>(null) }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Palette.background) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            SectionTitle("Удалить мой аккаунт")
            DorlenixCard(horizontalPadding = 16.dp, verticalPadding = 16.dp) {
                BulletLine(
                    "Аккаунт будет деактивирован, доступ к VPN прекратится",
                    Icons.Filled.Warning,
                    Palette.orange,
                )
                BulletLine(
                    "Активная подписка будет аннулирована вместе с аккаунтом",
                    Icons.Filled.Warning,
                    Palette.orange,
                )
                BulletLine(
                    "Восстановить аккаунт или его данные будет невозможно",
                    Icons.Filled.Warning,
                    Palette.orange,
                )
                PillButton(
                    text = "Удалить аккаунт",
                    kind = PillKind.RED,
                    enabled = !deleting,
                ) { confirmDelete = true }
            }
            failure?.let { Banner(it) }
        }
    }

    // Composed next to the sheet rather than inside it, and shown only while confirmDelete is
    // true.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(
                    enabled = !deleting,
                    onClick = {
                        scope.launch {
                            // Disables the confirm button for the whole call. On success only the
                            // dialog closes and the sheet stays open; on failure the dialog stays
                            // up and the error appears in the sheet's banner.
                            deleting = true
                            failure = null
                            runCatching { vm.deleteAccount() }
                                .onSuccess { confirmDelete = false }
                                .onFailure { failure = vm.messageFor(it) }
                            deleting = false
                        }
                    },
                ) { Text("Удалить", color = Palette.red, fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) {
                    Text("Отмена", color = Palette.text)
                }
            },
            title = { Text("Удалить аккаунт?", color = Palette.text) },
            text = { Text("Это действие необратимо.", color = Palette.text) },
            containerColor = Palette.cardHigh,
        )
    }
}

// MARK: - Вспомогательные

/** Сканирует QR-код встроенным сканером Google Code Scanner. */
private fun scanQrCode(context: Context, onCode: (String) -> Unit, onError: (String) -> Unit) {
    // Limited to QR so other barcode formats are not reported.
    val options = GmsBarcodeScannerOptions.Builder()
        .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
        .build()
    val scanner = GmsBarcodeScanning.getClient(context, options)
    // startScan returns a Play services Task; its listeners registered without an executor run on
    // the main thread, where the callers update Compose state.
    scanner.startScan()
        .addOnSuccessListener { barcode ->
            val raw = barcode.rawValue
            // A null or empty raw value is reported as a read error instead of being passed on as
            // a code.
            if (!raw.isNullOrEmpty()) onCode(raw)
            else onError("Не удалось прочитать QR-код")
        }
        .addOnFailureListener {
            // Every scanner failure gets the same message, which suggests typing the code; the
            // exception itself is dropped.
            onError("Сканер недоступен на этом устройстве. Введите код вручную.")
        }
}

/**
 * ZXing fits the symbol, with its margin, into the requested size × size matrix, so the output is
 * always square.
 */
fun qrBitmap(text: String, size: Int = 512): Bitmap {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    val pixels = IntArray(size * size)
    for (y in 0 until size) {
        val row = y * size
        for (x in 0 until size) {
            // BitMatrix is read as [x, y] while the pixel array is row-major at y * size + x; with
            // size 512, pixel (3, 2) lands at 1027.
            pixels[row + x] = if (matrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE
        }
    }
    // ARGB_8888 takes 4 bytes per pixel, so the default 512 × 512 bitmap uses about 1 MB.
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}

/**
 * Keeps only letters and digits, then uppercases: "ab 12-cd" becomes "AB12CD". isLetterOrDigit is
 * Unicode-aware, so non-Latin letters are kept too.
 */
private fun normalizeCode(raw: String): String =
    raw.filter { it.isLetterOrDigit() }.uppercase()

private fun spaced(code: String): String {
    // With an odd length the first half is shorter: "ABCDE" gives mid 2 and "AB CDE"; a 0- or
    // 1-character code is returned unchanged.
    val mid = code.length / 2
    return if (mid == 0) code else "${code.substring(0, mid)} ${code.substring(mid)}"
}

private fun remainingText(issuedAt: Long, now: Long): String {
    // Integer division floors elapsed seconds and max clamps at zero: after 299.9 seconds 1 second
    // remains, and any elapsed time past 300 seconds gives 0.
    val remaining = max(0L, CODE_LIFETIME_SECONDS - (now - issuedAt) / 1000)
    if (remaining == 0L) return "Код истёк. Создайте новый."
    val minutes = remaining / 60
    val seconds = remaining % 60
    // padStart keeps two-digit seconds: 125 seconds remaining is shown as 2:05.
    return "Действует ещё $minutes:${seconds.toString().padStart(2, '0')}"
}
