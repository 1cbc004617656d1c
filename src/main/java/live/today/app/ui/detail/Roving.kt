package live.today.app.ui.detail

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Перемещение по чипам. cursor: null — курсор стоит на выбранном чипе.
class Roving {
    var cursor by mutableStateOf<Int?>(null)
    var focused by mutableStateOf(false)
    /**
     * While the cursor has not moved, the chosen chip's index is used.
     */
    fun at(chosen: Int) = cursor ?: chosen
}
