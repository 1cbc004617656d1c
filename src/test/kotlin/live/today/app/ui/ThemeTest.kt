/*
 * Renders TodayTheme in a bare ComponentActivity with Robolectric's native graphics at xxhdpi, and
 * reads back the theme's colours, Material's colour scheme and the drawn board pixels. colours
 * captures values from inside composition, and show idles the screen so that capture has run
 * before it is read. The tests cover light, dark and system choices with and without the night
 * qualifier and how LocalPrefs stores choices, including unknown stored names. They also cover
 * each palette's colours in both modes, the dot colour derived from ink and background, and the
 * pixel pattern each canvas draws.
 */
package live.today.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import live.today.app.Screen
import live.today.app.app
import live.today.app.data.local.CanvasChoice
import live.today.app.data.local.LocalPrefs
import live.today.app.data.local.PaletteChoice
import live.today.app.data.local.ThemeChoice
import live.today.app.ui.theme.Today
import live.today.app.ui.theme.TodayColors
import live.today.app.ui.theme.TodayTheme
import live.today.app.ui.theme.boardCanvas
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** ui/theme: the colours each theme choice, palette and canvas give the screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
class ThemeTest {
    /**
     * Composition runs only when the main looper is idled, so show idles through Screen before
     * returning; callers can then read values captured inside the content.
     */
    private fun show(content: @Composable () -> Unit): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply { setContent(content = content) }
            .also { Screen(it).idle() }

    /** The theme's colours, and Material's background, surface, primary and text colours, under [choice] and [palette]. */
    private fun colours(choice: ThemeChoice, palette: PaletteChoice = PaletteChoice.GRAPHITE): Pair<TodayColors, List<Color>> {
        // Assigned inside composition; reading it before show has composed the content would
        // throw.
        lateinit var seen: Pair<TodayColors, List<Color>>
        show {
            TodayTheme(dark = isDark(choice), palette = palette) {
                val m = MaterialTheme.colorScheme
                seen = Today.colors to listOf(m.background, m.surface, m.primary, m.onSurface)
            }
        }
        // Each call builds a new activity, so a change of qualifiers or palette is picked up
        // fresh.
        return seen
    }

    /**
     * Eight uppercase hex digits with alpha first; %X prints the negative ARGB Int as its 32-bit
     * pattern.
     */
    private fun hex(c: Color) = "%08X".format(c.toArgb())

    @Test
    fun `light and dark follow the choice, and system follows the device`() {
        // Maps a choice to whether the theme is dark and its background hex.
        val bg = { choice: ThemeChoice -> colours(choice).first.let { it.isDark to hex(it.bg) } }
        assertEquals(listOf(false to "FFE6E6E8", true to "FF1A1A1D", false to "FFE6E6E8"), listOf(ThemeChoice.LIGHT, ThemeChoice.DARK, ThemeChoice.SYSTEM).map(bg))
        // Puts the device into night mode for the rest of this test; only SYSTEM changes its
        // result.
        RuntimeEnvironment.setQualifiers("+night")
        assertEquals(listOf(false to "FFE6E6E8", true to "FF1A1A1D", true to "FF1A1A1D"), listOf(ThemeChoice.LIGHT, ThemeChoice.DARK, ThemeChoice.SYSTEM).map(bg))
        // The choices are kept on the device; an unknown stored name reads as the default.
        LocalPrefs(app()).apply { theme = ThemeChoice.DARK; palette = PaletteChoice.GREEN; canvas = CanvasChoice.GRID }
        // A new LocalPrefs instance reads the values back, so they were stored, not just kept in
        // the object.
        LocalPrefs(app()).run { assertEquals(Triple(ThemeChoice.DARK, PaletteChoice.GREEN, CanvasChoice.GRID), Triple(theme, palette, canvas)) }
        // Writes unknown names straight into the today.prefs file; commit is synchronous, so the
        // next read sees them.
        app().getSharedPreferences("today.prefs", Context.MODE_PRIVATE).edit().putString("palette", "PINK").putString("theme", "DIM").commit()
        // Unreadable names fall back per field: theme to SYSTEM, palette to GRAPHITE.
        LocalPrefs(app()).run { assertEquals(ThemeChoice.SYSTEM to PaletteChoice.GRAPHITE, theme to palette) }
    }

    @Test
    fun `each palette gives its background, surface, ink and accent, to Material too`() {
        // background, surface, accent, ink: light then dark
        val expected = mapOf(
            PaletteChoice.GRAPHITE to listOf("FFE6E6E8 FFF8F8F9 FF232327 FF232327", "FF1A1A1D FF252528 FFF0F0F2 FFF0F0F2"),
            PaletteChoice.BLUE to listOf("FFDDE5EB FFF7F9FA FF445F76 FF26313A", "FF1D222A FF272A30 FFABC3D8 FFEEF1F3"),
            PaletteChoice.GREEN to listOf("FFDBE5DD FFF7F9F7 FF456551 FF24322A", "FF1D2622 FF292D2B FFA6C2AF FFEEF2EF"),
            PaletteChoice.MONO to listOf("FFEEEEEE FFFDFDFD FF161616 FF161616", "FF0E0E0E FF1B1B1B FFFAFAFA FFFAFAFA"),
        )
        // Every palette is checked in light (index 0 of its list) and dark (index 1), eight
        // renders in all; each pass also requires the dot colour to be 14% ink and 86% background
        // per channel, within 0.002.
        for ((palette, modes) in expected) for ((i, choice) in listOf(ThemeChoice.LIGHT, ThemeChoice.DARK).withIndex()) {
            val (t, material) = colours(choice, palette)
            assertEquals("$palette $choice", modes[i], listOf(t.bg, t.surface, t.accent, t.ink).joinToString(" ", transform = ::hex))
            // Material's background, surface, primary and onSurface must equal the theme's bg,
            // surface, accent and ink, in that order.
            assertEquals("$palette $choice", modes[i], material.joinToString(" ", transform = ::hex))
            // The dots and lines of the board are 14% ink over the background.
            for (ch in listOf<(Color) -> Float>({ it.red }, { it.green }, { it.blue })) assertEquals(ch(t.ink) * 0.14f + ch(t.bg) * 0.86f, ch(t.dot), 0.002f)
        }
    }

    @Test
    fun `each canvas paints the board its own way`() {
        // Expected pixels come from the light GRAPHITE colours, the palette board() uses by
        // default.
        val t = colours(ThemeChoice.LIGHT).first
        fun board(canvas: CanvasChoice): Bitmap {
            val view = show { TodayTheme(dark = false, canvas = canvas) { Box(Modifier.size(96.dp).boardCanvas()) } }.window.decorView
            // Draws the whole decor view into a bitmap the size of the view, so pixel coordinates
            // are taken from the view's top-left.
            return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        }
        // The 96 dp box is 288 px wide.
        val px = 3 // xxhdpi: 1 dp is 3 px
        // at(6, 6) reads pixel (18, 18).
        fun Bitmap.at(xDp: Int, yDp: Int) = "%08X".format(getPixel(xDp * px, yDp * px))
        val (bg, dot) = hex(t.bg) to hex(t.dot)
        board(CanvasChoice.SOLID).run { assertEquals(List(4) { bg }, listOf(at(1, 1), at(6, 6), at(50, 50), at(90, 90))) }
        // Dots every 12 dp from 6 dp in; grid lines every 24 dp from 0.
        board(CanvasChoice.DOTS).run { assertEquals(listOf(dot, dot, bg, bg), listOf(at(6, 6), at(18, 30), at(12, 12), at(1, 1))) }
        // (0, 10) and (24, 40) fall on vertical lines, (40, 48) on a horizontal line, and (12, 12)
        // falls between lines.
        board(CanvasChoice.GRID).run { assertEquals(listOf(dot, dot, dot, bg), listOf(at(0, 10), at(24, 40), at(40, 48), at(12, 12))) }
        // Only requires the colour near the top-right to differ from the colour near the
        // bottom-left.
        board(CanvasChoice.GRADIENT).run { assertNotEquals(at(90, 2), at(2, 90)) }
    }
}
