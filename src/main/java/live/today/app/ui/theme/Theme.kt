/*
 * Builds the app's visual theme. colorsFor turns a palette choice and a light or dark flag into a
 * TodayColors set: six base tones come from a table and the rest are mixed from them. TodayTheme
 * calls it, maps the result onto a Material 3 color scheme with square shapes, and provides the
 * colors, motion settings and canvas choice to its content through CompositionLocals. boardCanvas
 * reads the current colors and canvas and paints a board background in one of four styles. Type
 * and MonoStyle are fixed text styles that do not depend on the palette.
 */
package live.today.app.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import live.today.app.core.Clock
import live.today.app.data.local.CanvasChoice
import live.today.app.data.local.PaletteChoice

// Két szín keveréke; weightA az "a" szín részaránya, az alfa mindig 1
private fun mix(a: Color, b: Color, weightA: Float): Color {
    // t is the share of b. With weightA 0.14, t is 0.86, so each channel lands 86% of the way from
    // a to b. Weights outside 0..1 are clamped, and the alpha of both inputs is ignored.
    val t = (1f - weightA).coerceIn(0f, 1f)
    return Color(
        a.red + (b.red - a.red) * t,
        a.green + (b.green - a.green) * t,
        a.blue + (b.blue - a.blue) * t,
        1f,
    )
}

// Négy szín-paletta világos és sötét változattal; a többi tónus ezekből keverve készül.
fun colorsFor(palette: PaletteChoice, dark: Boolean): TodayColors {
    // Each when branch must assign all six of these vals, or the compiler rejects their use in the
    // constructor call below.
    val bg: Color
    val surface: Color
    val glow: Color
    val shade: Color
    val ink: Color
    val inkSoft: Color
    // Ha a paletta nem ad meg mást: az akcentus maga a tinta, alapértelmezett fénypont és szög
    var accent: Color? = null
    // Only the light BLUE and light GREEN palettes override these. Every other case keeps the
    // light origin at (0.96, 0), near the top right corner, and a 151 degree gradient.
    var lightOriginX = 0.96f
    var lightOriginY = 0f
    var angleDeg = 151f
    when (palette) {
        PaletteChoice.GRAPHITE -> if (dark) {
            bg = Color(0xFF1A1A1D)
            surface = Color(0xFF252528)
            glow = Color(0xFF343438)
            shade = Color(0xFF151518)
            ink = Color(0xFFF0F0F2)
            inkSoft = Color(0xFFB9B9C1)
        } else {
            bg = Color(0xFFE6E6E8)
            surface = Color(0xFFF8F8F9)
            glow = Color(0xFFF6F6F7)
            shade = Color(0xFFD7D8DB)
            ink = Color(0xFF232327)
            inkSoft = Color(0xFF565761)
        }
        PaletteChoice.BLUE -> if (dark) {
            bg = Color(0xFF1D222A)
            surface = Color(0xFF272A30)
            glow = Color(0xFF37485C)
            shade = Color(0xFF15181E)
            ink = Color(0xFFEEF1F3)
            inkSoft = Color(0xFFB6BEC8)
            accent = Color(0xFFABC3D8)
        } else {
            bg = Color(0xFFDDE5EB)
            surface = Color(0xFFF7F9FA)
            glow = Color(0xFFF1F6F8)
            shade = Color(0xFFA9BACB)
            ink = Color(0xFF26313A)
            inkSoft = Color(0xFF4E5D69)
            accent = Color(0xFF445F76)
            lightOriginX = 0.87f
            lightOriginY = 0.03f
            angleDeg = 218f
        }
        PaletteChoice.GREEN -> if (dark) {
            bg = Color(0xFF1D2622)
            surface = Color(0xFF292D2B)
            glow = Color(0xFF354B40)
            shade = Color(0xFF151B18)
            ink = Color(0xFFEEF2EF)
            inkSoft = Color(0xFFB4C0B8)
            accent = Color(0xFFA6C2AF)
        } else {
            bg = Color(0xFFDBE5DD)
            surface = Color(0xFFF7F9F7)
            glow = Color(0xFFF1F7F1)
            shade = Color(0xFFA9C0AD)
            ink = Color(0xFF24322A)
            inkSoft = Color(0xFF526158)
            accent = Color(0xFF456551)
            lightOriginX = 0.25f
            lightOriginY = 0f
            angleDeg = 143f
        }
        // MONO — tiszta szürke
        PaletteChoice.MONO -> if (dark) {
            bg = Color(0xFF0E0E0E)
            surface = Color(0xFF1B1B1B)
            glow = Color(0xFF292929)
            shade = Color(0xFF090909)
            ink = Color(0xFFFAFAFA)
            inkSoft = Color(0xFFC4C4C4)
        } else {
            bg = Color(0xFFEEEEEE)
            surface = Color(0xFFFDFDFD)
            glow = Color(0xFFFEFEFE)
            shade = Color(0xFFDDDDDD)
            ink = Color(0xFF161616)
            inkSoft = Color(0xFF4B4B4B)
        }
    }
    // TodayColors takes these 20 arguments by position, so their order must match its constructor.
    // The derived tones all come from mix; for example, mix(ink, bg, 0.14f) is 14% ink and 86% bg.
    // The accent falls back to ink for GRAPHITE and MONO, whose branches leave it null. Apart from
    // the flag, only the two fixed grey literals depend on dark directly.
    return TodayColors(
        bg, mix(ink, bg, 0.14f), surface, mix(surface, bg, 0.7f),
        mix(ink, surface, 0.1f), mix(ink, surface, 0.17f), ink, mix(ink, surface, 0.77f), inkSoft,
        mix(ink, surface, 0.64f), Color(if (dark) 0xFF4D4D4D else 0xFFD0D0D0),
        Color(if (dark) 0xFF3D3D3D else 0xFFD4D4D4), dark, accent ?: ink, glow, shade,
        ink.copy(alpha = 0.16f), lightOriginX, lightOriginY, angleDeg,
    )
}

/**
 * Graphite sets, evaluated once when the file's class loads. LightColors is also the value
 * LocalColors yields where no TodayTheme provides one.
 */
val LightColors = colorsFor(PaletteChoice.GRAPHITE, false)
val DarkColors = colorsFor(PaletteChoice.GRAPHITE, true)

// Tipográfia: serif címek és számok (tabuláris számjegyek), sans szövegek
private val Serif = FontFamily.Serif
private val Sans = FontFamily.Default
/** Monospaced digits for times and dates typed or shown in fixed-width cells. */
val MonoStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 12.sp, lineHeight = 16.sp)
/**
 * TodayType receives these 15 styles by position, so inserting or reordering one shifts every
 * later slot. The large serif styles turn on the OpenType tnum and lnum features, giving digits
 * equal widths and lining shapes, so changing numbers do not shift sideways.
 */
val Type = TodayType(
    TextStyle(fontFamily = Serif, fontSize = 19.sp, fontWeight = FontWeight.Bold, lineHeight = 26.sp),
    TextStyle(fontFamily = Serif, fontSize = 18.sp, fontWeight = FontWeight.Bold, lineHeight = 24.sp),
    TextStyle(fontFamily = Sans, fontSize = 15.sp, lineHeight = 21.sp),
    TextStyle(fontFamily = Sans, fontSize = 16.sp, fontWeight = FontWeight.Bold, lineHeight = 22.sp),
    TextStyle(fontFamily = Sans, fontSize = 14.5.sp, lineHeight = 20.sp),
    TextStyle(fontFamily = Sans, fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
        textDecoration = TextDecoration.Underline, lineHeight = 27.sp),
    TextStyle(fontFamily = Serif, fontSize = 64.sp, fontWeight = FontWeight.Light,
        fontFeatureSettings = "tnum, lnum", letterSpacing = (-1.5).sp, lineHeight = 64.sp),
    TextStyle(fontFamily = Serif, fontSize = 96.sp, fontWeight = FontWeight.Light,
        fontFeatureSettings = "tnum, lnum", letterSpacing = (-2.5).sp, lineHeight = 96.sp),
    TextStyle(fontFamily = Sans, fontSize = 14.sp, lineHeight = 21.sp),
    TextStyle(fontFamily = Sans, fontSize = 12.5.sp, fontFeatureSettings = "tnum", lineHeight = 17.sp),
    TextStyle(fontFamily = Sans, fontSize = 11.sp, lineHeight = 14.sp),
    TextStyle(fontFamily = Sans, fontSize = 14.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp),
    TextStyle(fontFamily = Serif, fontSize = 52.sp, fontWeight = FontWeight.Light,
        fontFeatureSettings = "tnum, lnum", letterSpacing = 4.sp, lineHeight = 56.sp),
    TextStyle(fontFamily = Sans, fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 17.sp),
    MonoStyle,
)

// Stílus-CompositionLocal-ok: színek / mozgás / háttér
val LocalColors = staticCompositionLocalOf { LightColors }
/**
 * These defaults apply only where no provider sits above the reader. Because the locals are
 * static, changing a provided value recomposes the provider's whole content rather than just the
 * readers.
 */
val LocalMotion = staticCompositionLocalOf { TodayMotion(true, Clock.system) }
val LocalCanvas = staticCompositionLocalOf { CanvasChoice.GRADIENT }

/**
 * Zero-radius corners. This shape fills all five Material shape sizes below, so every Material
 * component gets square corners.
 */
private val Square = RoundedCornerShape(0.dp)

/**
 * A tábla háttere a választott CanvasChoice szerint: színátmenet, pontháló, rácsvonalak vagy egyszínű.
 */
@Composable
fun Modifier.boardCanvas(): Modifier {
    val t = Today.colors
    val canvas = Today.canvas
    // The solid fill comes first in the chain and drawBehind follows it, so every pattern paints
    // over bg and SOLID needs no drawing of its own.
    val backed = background(t.bg)
    // The draw lambda is remembered per canvas and color set, so it is rebuilt only when either
    // key changes, not on every recomposition.
    val onDraw = remember<DrawScope.() -> Unit>(canvas, t) {
        {
            when (canvas) {
                CanvasChoice.SOLID -> { /* egyszínű bg — már megrajzolva */ }
                CanvasChoice.GRADIENT -> {
                    // lineáris átmenet a paletta szöge szerint
                    val a = ((t.angleDeg - 90f) * Math.PI / 180.0).toFloat()
                    val dx = kotlin.math.cos(a) * size.width * 0.5f
                    val dy = kotlin.math.sin(a) * size.height * 0.5f
                    // bg holds flat over the first fifth of the line, then blends into shade at
                    // its end.
                    drawRect(
                        brush = Brush.linearGradient(
                            0.2f to t.bg, 1f to t.shade,
                            start = Offset(size.width * 0.5f - dx, size.height * 0.5f - dy),
                            end = Offset(size.width * 0.5f + dx, size.height * 0.5f + dy),
                        ),
                    )
                    // radiális fény a paletta fénypontjából
                    val center = Offset(size.width * t.lightOriginX, size.height * t.lightOriginY)
                    // The radius is 85% of the longer side, for example 680 px for a 400 by 800
                    // box. The glow fades out at 82% of that, about 558 px from the light origin.
                    val r = maxOf(size.width, size.height) * 0.85f
                    // Skips the glow when the box is about a pixel or smaller, such as before
                    // layout, so the radial gradient never gets a zero radius.
                    if (r > 1f) {
                        drawRect(
                            brush = Brush.radialGradient(
                                0f to t.glow.copy(alpha = 0.90f), 0.82f to Color.Transparent,
                                center = center, radius = r,
                            ),
                        )
                    }
                }
                CanvasChoice.DOTS -> {
                    // Dots start half a step in, so each sits in the middle of a 12 dp cell. A 48
                    // dp wide box gets columns at 6, 18, 30 and 42 dp. An empty size draws
                    // nothing.
                    val step = 12.dp.toPx()
                    val rPx = 1.dp.toPx()
                    var y = step * 0.5f
                    while (y < size.height) {
                        var x = step * 0.5f
                        while (x < size.width) {
                            drawCircle(color = t.dot, radius = rPx, center = Offset(x, y))
                            x += step
                        }
                        y += step
                    }
                }
                CanvasChoice.GRID -> {
                    // Lines start at 0 and stop before the far edge. A 48 dp wide box gets
                    // vertical lines at 0 and 24 dp but none at 48.
                    val step = 24.dp.toPx()
                    val wPx = 1.dp.toPx()
                    var x = 0f
                    while (x < size.width) {
                        drawLine(color = t.dot, start = Offset(x, 0f), end = Offset(x, size.height), strokeWidth = wPx)
                        x += step
                    }
                    var y = 0f
                    while (y < size.height) {
                        drawLine(color = t.dot, start = Offset(0f, y), end = Offset(size.width, y), strokeWidth = wPx)
                        y += step
                    }
                }
            }
        }
    }
    return backed.drawBehind(onDraw)
}

/**
 * By default it follows the system dark setting, with the graphite palette and the gradient
 * canvas. The colors are recomputed on each recomposition and then mapped onto Material 3 roles.
 */
@Composable
fun TodayTheme(
    dark: Boolean = isSystemInDarkTheme(),
    motion: TodayMotion = TodayMotion(true, Clock.system),
    palette: PaletteChoice = PaletteChoice.GRAPHITE,
    canvas: CanvasChoice = CanvasChoice.GRADIENT,
    content: @Composable () -> Unit,
) {
    val t = colorsFor(palette, dark)
    // Both branches map the same roles. Accent becomes primary and error reuses ink. surfaceTint
    // is transparent, so elevated Material surfaces keep their surface color instead of taking a
    // primary tint. The branches differ only in the defaults each builder gives to roles not
    // listed here.
    val scheme = if (dark) {
        darkColorScheme(
            primary = t.accent, onPrimary = t.surface,
            secondary = t.ink2, onSecondary = t.surface,
            background = t.bg, onBackground = t.ink,
            surface = t.surface, onSurface = t.ink,
            surfaceVariant = t.well, onSurfaceVariant = t.ink2,
            surfaceTint = Color.Transparent,
            error = t.ink, onError = t.surface,
            outline = t.hair2, outlineVariant = t.hair,
        )
    } else {
        lightColorScheme(
            primary = t.accent, onPrimary = t.surface,
            secondary = t.ink2, onSecondary = t.surface,
            background = t.bg, onBackground = t.ink,
            surface = t.surface, onSurface = t.ink,
            surfaceVariant = t.well, onSurfaceVariant = t.ink2,
            surfaceTint = Color.Transparent,
            error = t.ink, onError = t.surface,
            outline = t.hair2, outlineVariant = t.hair,
        )
    }
    // The locals wrap MaterialTheme, so the content sees both the Today values and the Material
    // scheme.
    CompositionLocalProvider(LocalColors provides t, LocalMotion provides motion, LocalCanvas provides canvas) {
        MaterialTheme(
            colorScheme = scheme,
            shapes = Shapes(Square, Square, Square, Square, Square),
            content = content,
        )
    }
}
