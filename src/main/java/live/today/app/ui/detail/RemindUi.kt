package live.today.app.ui.detail

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Holds Compose state, so changing customOpen recomposes its readers; it starts closed.
 */
class RemindUi {
    /** Whether the custom reminder area is open. */
    var customOpen by mutableStateOf(false)
}
