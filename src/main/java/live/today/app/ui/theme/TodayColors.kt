package live.today.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The Today theme's colours.
 */
data class TodayColors(
    val bg: Color,
    val dot: Color,
    val surface: Color,
    val well: Color,
    val hair: Color,
    val hair2: Color,
    val ink: Color,
    val ink2: Color,
    val ink3: Color,
    val mute: Color,
    val half: Color,
    val done: Color,
    val isDark: Boolean,
    // Accent colour; defaults to [ink].
    val accent: Color = ink,
    // The field's lit end; defaults to [bg].
    val glow: Color = bg,
    // The field's dark end; defaults to [bg].
    val shade: Color = bg,
    // Zone seam colour; defaults to [hair2].
    val seam: Color = hair2,
    // Where the field's light sits, as fractions of the screen's width and height, and the
    // angle of its spread in degrees.
    val lightOriginX: Float = 0.96f,
    val lightOriginY: Float = 0.0f,
    val angleDeg: Float = 151f,
)
