/*
 * Builds the sign-in screen: OAuth buttons, a quick code sign-in sheet, and an email form whose
 * fields change with the auth stage held in UiState. AuthScreen owns the typed text and two
 * visibility flags, and passes the text down to EmailForm. EmailForm renders the current stage and
 * sends every action to AppViewModel. Stage changes happen only through vm calls, and the screen
 * reads the new stage back from UiState, so the form never switches stage by itself. Loading, info
 * and error states also come from UiState.
 */
package app.dorlenix.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dorlenix.vpn.openSignInPage

@Composable
fun AuthScreen(state: UiState, vm: AppViewModel) {
    // The three text values survive configuration changes and are shared by all stages. An email
    // typed on the login stage is still there on the reset or register stage, and one code value
    // serves both REGISTER_CODE and RESET_CONFIRM.
    var login by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    // Форма почты свёрнута в кнопку, пока стадия — обычный вход.
    var showEmailForm by rememberSaveable { mutableStateOf(false) }
    // Быстрый вход по коду в отдельном листе.
    var showCodeSignIn by rememberSaveable { mutableStateOf(false) }
    val context = LocalContext.current

    // Any stage other than LOGIN forces the form open, so registration and reset stay visible even
    // while showEmailForm is false. The collapsed button appears only on the plain LOGIN stage
    // until the user taps it.
    val emailFormVisible = showEmailForm || state.authStage != AuthStage.LOGIN

    // safeDrawing insets keep content clear of system bars and cutouts, and imePadding lifts it
    // above the keyboard so the focused field stays visible.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Palette.background)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .imePadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        ScrollPage(topPadding = 22.dp, centered = true, maxWidth = 480.dp) {
            // Фирменная плитка и заголовок.
            BrandMark()

            // Вход через OAuth-провайдеров.
            PillButton(
                text = "Войти через Google",
                kind = PillKind.WHITE,
                leading = { BrandGlyph(BrandMark.GOOGLE, 18.dp) },
            ) {
                // The provider name goes to the view model, and whatever value it hands to the
                // callback is opened with openSignInPage. The context is captured during
                // composition because the click lambda cannot read LocalContext itself.
                vm.startOAuth("google") { openSignInPage(context, it) }
            }
            PillButton(
                text = "Войти через Apple",
                kind = PillKind.GHOST,
                leading = { BrandGlyph(BrandMark.APPLE, 18.dp) },
            ) {
                vm.startOAuth("apple") { openSignInPage(context, it) }
            }
            PillButton(
                text = "Быстрый вход по коду",
                kind = PillKind.GHOST,
                leading = { BrandGlyph(BrandMark.TELEGRAM, 18.dp) },
            ) { showCodeSignIn = true }

            if (emailFormVisible) {
                OrDivider() // разделитель «или» ровно перед формой почты
                EmailForm(
                    stage = state.authStage,
                    login = login, onLogin = { login = it },
                    password = password, onPassword = { password = it },
                    code = code, onCode = { code = it },
                    vm = vm,
                )
            } else {
                PillButton(text = "Войти по почте", kind = PillKind.GHOST) {
                    showEmailForm = true
                }
            }

            // The green info banner is drawn above the error banner, and both show at once when
            // UiState carries both.
            state.info?.let { Banner(it, Palette.green) }
            state.message?.let { Banner(it) }

            Text(
                text = "Регистрируясь, вы соглашаетесь с условиями использования.",
                color = Palette.muted,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            )
        }

        // Drawn last inside the Box, so the overlay sits on top of the scrolling page while a
        // request runs.
        if (state.loading) LoadingOverlay()
    }

    // The sheet gets the same loading flag as busy, and dismissing it only clears the local flag,
    // leaving the auth stage untouched.
    if (showCodeSignIn) {
        CodeSignInSheet(vm = vm, loading = state.loading, onDismiss = { showCodeSignIn = false })
    }
}

@Composable
private fun BrandMark() {
    // scale multiplies only the tile size, so a scale of 1.5 gives a 156 dp tile; text sizes stay
    // fixed.
    val scale = rememberUiScale()
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        BrandTile(size = 104.dp * scale)
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("DORLENIX VPN", color = Palette.text, fontSize = 30.sp, fontWeight = FontWeight.Black)
            Text("Защищённый интернет в один тап", color = Palette.muted, fontSize = 14.sp)
        }
    }
}

@Composable
private fun OrDivider() {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Both hairlines have weight 1, so they split the leftover row width equally and the label
        // stays centred.
        Box(Modifier.weight(1f).height(1.dp).background(Palette.hairline))
        Text("или по почте", color = Palette.muted, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Box(Modifier.weight(1f).height(1.dp).background(Palette.hairline))
    }
}

@Composable
private fun EmailForm(
    stage: AuthStage,
    login: String, onLogin: (String) -> Unit,
    password: String, onPassword: (String) -> Unit,
    code: String, onCode: (String) -> Unit,
    vm: AppViewModel,
) {
    DorlenixCard(radius = 18.dp, padding = 14.dp) {
        // Переключатель «Вход / Регистрация».
        val tabs = listOf("Вход", "Регистрация")
        // Both register stages highlight the second tab, while the reset stages count as the first
        // tab. Tapping a tab always sets REGISTER or LOGIN, so from REGISTER_CODE or RESET_CONFIRM
        // it abandons the pending code step.
        val tabIndex = if (stage == AuthStage.REGISTER || stage == AuthStage.REGISTER_CODE) 1 else 0
        TierSwitch(
            tiers = tabs,
            selected = tabIndex,
            onSelect = { vm.setStage(if (it == 1) AuthStage.REGISTER else AuthStage.LOGIN) },
        )

        when (stage) {
            AuthStage.LOGIN -> {
                InputField(login, onLogin, "Email или Telegram ID", Icons.Filled.Email)
                InputField(password, onPassword, "Пароль", Icons.Filled.Lock, secret = true)
                // Only the login is trimmed. The password is sent exactly as typed, so leading or
                // trailing spaces stay part of it.
                PillButton(text = "Войти", onClick = { vm.login(login.trim(), password) })
                TextButton(onClick = { vm.setStage(AuthStage.RESET_REQUEST) }) {
                    Text("Я забыл пароль", color = Palette.muted, fontSize = 13.sp)
                }
            }
            AuthStage.REGISTER -> {
                InputField(login, onLogin, "Email", Icons.Filled.Email, keyboardType = KeyboardType.Email)
                InputField(password, onPassword, "Придумайте пароль", Icons.Filled.Lock, secret = true)
                PillButton(text = "Получить код на почту", onClick = { vm.startRegister(login.trim(), password) })
            }
            AuthStage.REGISTER_CODE -> {
                // Input keeps only digits, at most six. For example, pasting "12-34 567" yields
                // "123456". The filter runs before the state is updated, so the field never shows
                // rejected characters.
                InputField(code, { onCode(it.filter(Char::isDigit).take(6)) }, "Код из письма", Icons.Filled.Tag, keyboardType = KeyboardType.Number)
                PillButton(text = "Подтвердить", onClick = { vm.confirmRegister(code.trim()) })
                // Going back always lands on LOGIN, not on the previous stage.
                BackLink { vm.setStage(AuthStage.LOGIN) }
            }
            AuthStage.RESET_REQUEST -> {
                InputField(login, onLogin, "Email или Telegram ID", Icons.Filled.Email)
                PillButton(text = "Получить код", onClick = { vm.requestReset(login.trim()) })
                BackLink { vm.setStage(AuthStage.LOGIN) }
            }
            AuthStage.RESET_CONFIRM -> {
                InputField(code, { onCode(it.filter(Char::isDigit).take(6)) }, "Код", Icons.Filled.Tag, keyboardType = KeyboardType.Number)
                InputField(password, onPassword, "Новый пароль", Icons.Filled.Lock, secret = true)
                PillButton(text = "Сменить пароль", onClick = { vm.confirmReset(code.trim(), password) })
                BackLink { vm.setStage(AuthStage.LOGIN) }
            }
        }
    }
}

@Composable
private fun BackLink(onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text("← Назад", color = Palette.muted, fontSize = 13.sp)
    }
}
