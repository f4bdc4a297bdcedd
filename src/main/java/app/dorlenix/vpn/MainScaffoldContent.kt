/*
 * Returns the scaffold body as a composable lambda that applies the scaffold's padding and
 * background, then shows either the country list or the tab content. A shared MutableState flag
 * picks the screen, and each child gets a callback that flips it.
 */
package app.dorlenix.vpn

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.dorlenix.vpn.ui.AppViewModel
import app.dorlenix.vpn.ui.CountriesScreen
import app.dorlenix.vpn.ui.Palette
import app.dorlenix.vpn.ui.UiState
import app.dorlenix.vpn.vpn.VpnStatus

/** Тело экрана: список стран или содержимое вкладок. */
internal fun mainScaffoldContent(
    state: UiState,
    model: AppViewModel,
    showCountries: MutableState<Boolean>,
    status: VpnStatus,
    onConnect: () -> Unit,
): @Composable (PaddingValues) -> Unit = { padding ->
    Box(
        Modifier
            .fillMaxSize()
            .padding(padding)
            .background(Palette.background),
        contentAlignment = Alignment.TopStart,
    ) {
        // Reading the flag here subscribes this lambda to it, so either callback triggers
        // recomposition into the other screen.
        if (showCountries.value) {
            CountriesScreen(
                state,
                model,
                { showCountries.value = false },
            )
        } else {
            // Only the tab content receives status and onConnect.
            TabContent(
                state,
                model,
                status,
                onConnect,
                { showCountries.value = true },
            )
        }
    }
}
