/*
 * Robolectric tests that launch the signed-in app at set window sizes and check where the
 * navigation tabs land and how text is scaled. tabBounds seeds a cached session, opens
 * MainActivity, reads the unclipped bounds of two tab labels and closes the scenario. The two
 * layout tests compare those rectangles: a shared left edge with the second tab lower means a
 * vertical rail, and a shared top with the second tab further right means a bottom bar. The zoom
 * test reads the density used to lay out a label and compares one sp against the screen's pixels.
 */
package app.dorlenix.vpn

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class LayoutTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Both rectangles are read inside use, while the activity is live; the scenario is closed
     * before the pair is returned.
     */
    private fun tabBounds(): Pair<DpRect, DpRect> {
        seedSignedIn()
        return launchApp().use {
            compose.onNodeWithText("Тарифы").getUnclippedBoundsInRoot() to
                compose.onNodeWithText("Настройки").getUnclippedBoundsInRoot()
        }
    }

    @Test
    @Config(qualifiers = "w900dp-h420dp")
    fun wideAndShortWindowGetsTheRail() {
        val (plans, settings) = tabBounds()
        assertEquals(plans.left, settings.left)
        assertTrue(settings.top > plans.top)
    }

    @Test
    @Config(qualifiers = "w400dp-h860dp")
    fun otherWindowsGetTheBottomBar() {
        val (plans, settings) = tabBounds()
        assertEquals(plans.top, settings.top)
        assertTrue(settings.left > plans.left)
        // On an 860dp-tall window, a top edge past 700dp puts the tabs at the bottom, not in a bar
        // at the top.
        assertTrue(plans.top > 700.dp)
    }

    @Test
    @Config(qualifiers = "w400dp-h860dp")
    fun phoneZoomShrinksTextOnceLikeTheLayout() {
        seedSignedIn()
        launchApp().use {
            val layouts = mutableListOf<TextLayoutResult>()
            // The action hands the label's text layout to the lambda, which adds it to the list;
            // single() then fails if none or several were added.
            compose.onNodeWithText("Тарифы").performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
            val screen = ApplicationProvider.getApplicationContext<Context>().resources.displayMetrics.density
            // A phone's zoom is 1.2^-1.2 ≈ 0.80: one sp, like one dp, takes 80% of the screen's pixels.
            assertEquals(screen * 0.8035f, with(layouts.single().layoutInput.density) { 1.sp.toPx() }, 0.01f)
        }
    }
}
