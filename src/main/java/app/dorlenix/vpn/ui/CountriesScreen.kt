/*
 * Renders the country picker: a header with a back button, then a scrolling page with an automatic
 * choice on top and one card per server group below it. Selection comes from
 * UiState.selectedGroup, where null means the automatic choice, and each row compares itself
 * against that value to decide whether to show the check mark. Taps are not handled locally; they
 * call vm.selectAuto or vm.selectGroup with the group id, and the screen shows the result once the
 * view model emits a new UiState.
 */
package app.dorlenix.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dorlenix.vpn.vpn.ServerCatalog

@Composable
fun CountriesScreen(state: UiState, vm: AppViewModel, onBack: () -> Unit) {
    // Read once and shared by the auto row (checked only when null) and every country row (checked
    // only on matching id), so the on-screen choices stay consistent.
    val selected = state.selectedGroup
    Column(
        Modifier
            .fillMaxSize()
            .background(Palette.background),
    ) {
        // widthIn comes before fillMaxWidth so the header fills the width only up to
        // MaxContentWidth, and it stays centred on wide screens like the content below.
        Row(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .widthIn(max = MaxContentWidth)
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back navigation is delegated to the caller through onBack; this screen holds no
            // navigation state.
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = Palette.text)
            }
            Text("Страны", fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = Palette.text)
        }
        // weight(1f) gives the scroll page all height left under the header, so only the list
        // scrolls while the header stays fixed.
        ScrollPage(Modifier.weight(1f), 18.dp) {
            // The auto row is placed before the loading check, so it can be tapped even before any
            // groups arrive.
            AutoRow(selected = selected == null, onClick = { vm.selectAuto() })
            // An empty group list is shown as loading; there is no separate message for a catalog
            // that loaded with no countries.
            if (state.groups.isEmpty()) {
                LoadingLine("Загружаем страны")
            } else {
                SectionTitle("Страны")
                // Cards are spaced 10.dp apart by the arrangement, not by padding on each card.
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    state.groups.forEach { group ->
                        CountryRow(group, selected = group.id == selected?.id, onClick = { vm.selectGroup(group.id) })
                    }
                }
            }
        }
    }
}

/**
 * Makes the whole card the tap target; the selected flag only changes the trailing indicator, not
 * the layout.
 */
@Composable
private fun AutoRow(selected: Boolean, onClick: () -> Unit) {
    DorlenixCard(
        Modifier.clickable(onClick = onClick),
        radius = 14.dp,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(Palette.cardHigh),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is decorative (contentDescription null); the title text carries the
                // meaning for screen readers.
                Icon(Icons.Filled.AutoAwesome, contentDescription = null, tint = Palette.red, modifier = Modifier.size(18.dp))
            }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text("Автовыбор", fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = Palette.text)
                Text("Самый быстрый сервер из всех стран", fontSize = 12.sp, color = Palette.muted)
            }
            // Selected shows a filled check tinted Palette.red, otherwise an outlined empty circle
            // tinted Palette.muted.
            Icon(
                imageVector = if (selected) Icons.Filled.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
                contentDescription = null,
                tint = if (selected) Palette.red else Palette.muted,
                modifier = Modifier.size(22.dp),
            )
        }
    }
}

/**
 * Same card layout as AutoRow, with the group's flag badge instead of the icon circle and the
 * group title as the heading; the caller decides selection.
 */
@Composable
private fun CountryRow(group: ServerCatalog.Group, selected: Boolean, onClick: () -> Unit) {
    DorlenixCard(
        Modifier.clickable(onClick = onClick),
        radius = 14.dp,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            FlagBadge(group.flag)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(group.title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = Palette.text)
                Text("Подключение через эту страну", fontSize = 12.sp, color = Palette.muted)
            }
            Icon(
                imageVector = if (selected) Icons.Filled.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
                contentDescription = null,
                tint = if (selected) Palette.red else Palette.muted,
                modifier = Modifier.size(22.dp),
            )
        }
    }
}
