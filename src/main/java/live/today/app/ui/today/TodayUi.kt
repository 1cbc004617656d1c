/*
 * Immutable state for a today screen: the day, its date, an optional current Live item, and
 * schedule and grid display choices.
 */
package live.today.app.ui.today

import java.time.LocalDate

import live.today.app.data.DayState
import live.today.app.data.Live
import live.today.app.data.NextStep
import live.today.app.data.SpanState

/**
 * Only day, today and live lack defaults, so they must be passed; any other field can be changed
 * with the data class copy.
 */
data class TodayUi(
    val day: DayState,
    val today: LocalDate,
    val live: Live?,
    val offline: Boolean = false,
    val mode: SchedMode = SchedMode.LIST,
    val view: SchedView = SchedView.DAY,
    val span: SpanState? = null,
    val gridView: GridView = GridView.THREE,
    val gridSpan: SpanState? = null,
    val background: List<Live> = emptyList(),
    val next: NextStep? = null,
    val idleSince: Long? = null,
    val restOffer: Int? = null,
    val doneOpen: Boolean = false,
    val justAdded: String? = null,
)
