package live.today.app.ui.detail

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect

/// One focus anchor per panel.
class Anchors {
    /**
     * One requester per Panel entry, created once with this object.
     */
    val focus: Map<Panel, FocusRequester> =
        Panel.entries.associateWith { FocusRequester() }

    /// Each panel's measured bounds.
    val bounds = mutableStateMapOf<Panel, Rect>()

}
