/*
 * Packs the mode, both views and the two optional span states into one ScheduleMeta.
 */
package live.today.app.ui.today

import live.today.app.data.SpanState

internal class ScheduleMetaFactory {
    fun create(
        mode: SchedMode,
        view: SchedView,
        gridView: GridView,
        spanState: SpanState?,
        gridSpanState: SpanState?,
    ): ScheduleMeta =
        ScheduleMeta(mode, view, gridView, spanState, gridSpanState)
}
