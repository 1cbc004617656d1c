/*
 * Immutable state of the items page: its tasks, whether they loaded, an optional current Live, an
 * offline flag and background Live entries, which default to none.
 */
package live.today.app.ui.items

import live.today.app.data.Live
import live.today.app.data.Task

data class ItemsUi(
    val tasks: List<Task>,
    val loaded: Boolean,
    val live: Live?,
    val offline: Boolean = false,
    val background: List<Live> = emptyList(),
)
