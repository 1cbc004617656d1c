/*
 * Tracks which single row id in a group is open, as observable state, plus a lambda for that row's
 * current window bounds.
 */
package live.today.app.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

class SwipeGroup {
    private var openId by mutableStateOf<String?>(null)
    private var boundsOfOpen: (() -> Rect?)? = null

    val open: String? get() = openId
    fun isOpen(id: String): Boolean = openId == id
    fun close() {
        openId = null
        boundsOfOpen = null
    }

    /**
     * Opening replaces any previous row. A close from a row that is no longer the open one is
     * ignored, so it cannot shut a newer row.
     */
    internal fun set(id: String, isOpen: Boolean, bounds: () -> Rect?) {
        if (isOpen) {
            openId = id
            boundsOfOpen = bounds
        } else if (openId == id) {
            close()
        }
    }

    /**
     * False when no row is open or its bounds are null.
     */
    internal fun isOnOpenRow(windowPoint: Offset): Boolean = boundsOfOpen?.invoke()?.contains(windowPoint) == true
}
