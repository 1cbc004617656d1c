package live.today.app.ui.today

import live.today.app.data.SpanState

/** Schedule layout state: the active mode, its views and the span for each mode. */
internal data class ScheduleMeta(
    val mode: SchedMode,
    val view: SchedView,
    val gridView: GridView,
    val listSpan: SpanState?,
    val gridSpan: SpanState?
)
