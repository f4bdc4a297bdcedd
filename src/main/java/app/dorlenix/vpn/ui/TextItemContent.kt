/*
 * Draws the string at the given index as a lazy list row in small, muted monospace text.
 */
package app.dorlenix.vpn.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

@Composable
private fun LazyItemScope.TextItemContent(items: List<String>, index: Int) {
    val line = items[index]
    // Monospace gives every character equal width, so columns line up across rows.
    Text(
        text = line,
        color = Palette.muted,
        fontSize = 11.sp,
        fontFamily = FontFamily.Monospace,
    )
}
