package live.today.app.ui.farm

import live.today.app.data.Gap

/** What the gap sheet can do: fill a gap (with its label), pick a task for it, clear its mark, or make every open gap rest. */
data class GapCallbacks(
    val onFill: (Gap, Fill, String?) -> Unit,
    val onPick: (Gap) -> Unit,
    val onClear: (Gap) -> Unit,
    val onFillAll: () -> Unit,
)
