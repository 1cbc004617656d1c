package live.today.app.ui.components

import androidx.compose.ui.geometry.Offset

/**
 * The point a window opens from, starting at [Offset.Zero].
 */
internal class WindowOrigin {
    /**
     * Plain field, not Compose state, so changing it triggers no recomposition.
     */
    var at: Offset = Offset.Zero
}
