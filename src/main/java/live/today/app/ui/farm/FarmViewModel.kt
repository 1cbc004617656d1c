package live.today.app.ui.farm

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import live.today.app.core.Clock
import live.today.app.data.FarmDay
import live.today.app.data.Gap
import live.today.app.data.Stat
import live.today.app.data.TimeLog
import live.today.app.data.TodayRepository
import live.today.app.ui.ToastMsg
import live.today.app.ui.messageFor
import live.today.app.ui.prompts.PickRow

/**
 * One day's farm: its cells and coverage, stepping between days, and filling the day's gaps
 * with a task, a label or rest (each fill is one logged time entry).
 */
class FarmViewModel(
    private val repo: TodayRepository,
    private val clock: Clock = Clock.system,
) : ViewModel() {

    private fun today(): LocalDate = clock.today(repo.zone)

    /** The day asked for; null follows today. */
    private val asked = MutableStateFlow<LocalDate?>(null)
    private val byTime = MutableStateFlow(true)

    val ui: StateFlow<FarmUi> =
        combine(
            asked.flatMapLatest { d ->
                val date = d ?: today()
                repo.farm(date).map { date to it }
            },
            byTime,
        ) { (date, stat), time -> FarmUi(date, today(), stat, time) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), FarmUi(today(), today(), Stat(null)))

    private fun shown(): LocalDate = asked.value ?: today()

    fun goToday() { asked.value = null }

    fun prev() { asked.value = shown().minusDays(1) }

    /** Forward stops at today. */
    fun next() {
        val tgt = shown().plusDays(1)
        val cur = today()
        if (tgt.isAfter(cur)) return
        asked.value = if (tgt == cur) null else tgt
    }

    fun sortByTime(on: Boolean) { byTime.value = on }

    /** Gaps filled here, by [keyOf], with the label they were filled with. */
    val marks: SnapshotStateMap<String, String> = mutableStateMapOf()

    fun keyOf(date: LocalDate, gap: Gap): String = "$date ${gap.start}-${gap.end}"

    /** The label a gap was filled with here; null while it is open. */
    fun label(day: FarmDay, gap: Gap): String? = marks[keyOf(day.date, gap)]

    /** Logs the gap's time as [fill]; the mark shows at once and goes again if the log fails. */
    fun fill(day: FarmDay, gap: Gap, fill: Fill, note: String?) {
        val key = keyOf(day.date, gap)
        marks[key] = note.orEmpty()
        viewModelScope.launch {
            try {
                repo.logTime(
                    TimeLog(
                        day.date, gap.start, gap.end,
                        taskId = (fill as? Fill.OnTask)?.id,
                        label = note.orEmpty(),
                        rest = fill == Fill.Rest,
                    ),
                )
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                marks.remove(key)
                _toast.value = ToastMsg(messageFor(e))
            }
        }
    }

    /** Every gap not yet marked becomes rest. */
    fun fillAll(day: FarmDay, gaps: List<Gap>, restLabel: String) {
        for (g in gaps) if (label(day, g) == null) fill(day, g, Fill.Rest, restLabel)
    }

    fun clearMark(day: FarmDay, gap: Gap) { marks.remove(keyOf(day.date, gap)) }

    /** The gap whose task is being picked. */
    var picking by mutableStateOf<Gap?>(null)
        private set

    /** That day's tasks to pick from; null while they load. */
    var pickRows by mutableStateOf<List<PickRow>?>(null)
        private set

    private var rowsJob: Job? = null

    fun openPick(day: FarmDay, gap: Gap) {
        picking = gap
        pickRows = null
        rowsJob?.cancel()
        rowsJob = viewModelScope.launch {
            val st = repo.day(day.date).first { it.loaded }
            pickRows = (st.overdue + st.tasks).distinctBy { it.id }.map { t -> PickRow(t.id, t.title, t.time) }
        }
    }

    fun closePick() {
        rowsJob?.cancel()
        picking = null
        pickRows = null
    }

    /** The typed words fill the gap and serve as its label. */
    fun pickTask(day: FarmDay, gap: Gap, title: String) {
        val t = title.trim()
        if (t.isEmpty()) return
        fill(day, gap, Fill.Said(t), t)
        closePick()
    }

    /** The row's task takes the gap; its title is the label. */
    fun pickRow(day: FarmDay, gap: Gap, row: PickRow) {
        fill(day, gap, Fill.OnTask(row.id, row.title), row.title)
        closePick()
    }

    private val _toast = MutableStateFlow<ToastMsg?>(null)
    val toast: StateFlow<ToastMsg?> = _toast.asStateFlow()
    fun dismissToast() { _toast.value = null }
}
