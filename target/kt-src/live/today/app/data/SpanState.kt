package live.today.app.data

import java.time.LocalDate

/** Snapshot of a span (an ordered run of days) and the tasks loaded for it. */
data class SpanState(
    val dates: List<LocalDate>,
    val tasks: List<Task>,
    val loaded: Boolean = true,
)
