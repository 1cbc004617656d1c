package live.today.app.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Spacing scale. */
object Space {
    /**
     * Steps grow by 4 up to 16, then jump to 24.
     */
    val xs: Dp = 4.dp
    val s: Dp = 8.dp
    val m: Dp = 12.dp
    val l: Dp = 16.dp
    val xl: Dp = 24.dp

    /** Edge gutter. */
    val gutter: Dp = 12.dp

    /** Minimum touch target. */
    val tap: Dp = 44.dp
}
