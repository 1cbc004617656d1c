package live.today.app.ui.today

import java.time.LocalDate
import live.today.app.data.SpanState

/** Combines two span loads: tasks unioned by id, kept to those
 * on [dates], and loaded once BOTH sides have. */
internal fun combineSpans(
    dates: List<LocalDate>, plan: SpanState, record: SpanState,
): SpanState {
    // On a duplicate id the plan's copy wins, since distinctBy keeps the first occurrence.
    val merged = (plan.tasks + record.tasks).distinctBy { it.id }.filter { it.day in dates }
    return SpanState(dates = dates, tasks = merged, loaded = plan.loaded && record.loaded)
}
