package live.today.app.ui.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import live.today.app.R
import live.today.app.core.TimeGridLayout
import live.today.app.data.Change
import live.today.app.data.FocusSettings
import live.today.app.data.Task
import live.today.app.data.TaskEdit
import live.today.app.data.TodayRepository
import live.today.app.data.edited
import live.today.app.ui.ToastMsg
import live.today.app.ui.messageFor
import java.util.concurrent.CancellationException

class EditViewModel(private val repo: TodayRepository) : ViewModel() {
    val zone: ZoneId get() = repo.zone
    private val openId = MutableStateFlow<String?>(null)
    private val guess = MutableStateFlow<Task?>(null)
    /**
     * A getter rather than an initializer, because toastFlow is declared further down and is still
     * null while this line would run during construction.
     */
    val toast: StateFlow<ToastMsg?> get() = toastFlow.asStateFlow()
    val focus: StateFlow<FocusSettings> = repo.focus
    private fun edit(t: Task, e: TaskEdit) {
        // Optimistic, field-level onto the freshest local state
        // (instant), sole committed write in the background.
        if (t.id == openId.value) {
            // Later edits stack on the current guess, so two quick changes to different fields
            // both survive; t is used when detail has no value for this id yet.
            val fresh = detail.value?.takeIf { it.id == t.id } ?: t
            guess.value = fresh.edited(e)
        }
        act { repo.update(t.id, e) }
    }

    fun rename(t: Task, title: String) {
        val s = title.trim()
        // Blank or unchanged titles are ignored; the stored title is trimmed.
        if (s.isNotEmpty() && s != t.title)
            edit(t, TaskEdit(title = s))
    }
    fun setDay(t: Task, d: LocalDate?) {
        if (d == t.day) return
        // Captured before the edit so the undo can restore it. The undo starts from t.copy(day =
        // d) so its id check matches the moved state. Moving to no day shows no toast.
        val prev = t.day
        edit(t, TaskEdit(day = Change.To(d)))
        // The toast IS the undo: dismiss = accept, tap = move back.
        if (d != null) toastFlow.value = ToastMsg(
            R.string.moved, listOf(d),
            { edit(t.copy(day = d), TaskEdit(day = Change.To(prev))) })
    }
    fun setTime(t: Task, time: String?) {
        edit(t, when {
            // Clearing the time also switches the reminder off with zero lead minutes.
            time == null -> TaskEdit(time = Change.To(null), remind = false, remindBefore = 0)
            // The first time on a task without any reminder also turns a
            // 15-minute reminder on; a cleared reminder is never clobbered.
            t.time == null && t.remindAt == null && t.remindOffsetMin == null ->
                TaskEdit(time = Change.To(time), remind = true, remindBefore = 15)
            else -> TaskEdit(time = Change.To(time))
        })
    }
    /** Reminder of a repeating task: null turns it off and clears its
     *  clock time, otherwise it is enabled with [before] lead minutes. */
    fun setRuleRemind(t: Task, before: Int?) {
        edit(t, if (before == null) TaskEdit(remind = false, remindOffsetMin = Change.To(null))
                else TaskEdit(remind = true, remindBefore = before))
    }
    // Clock-time reminder of a repeating task; unchanged minutes are skipped.
    fun setRuleRemindAt(t: Task, minutes: Int) {
        // With no offset set yet, every value is written, even one equal to a previous default.
        if (t.remindOffsetMin != null && minutes == t.remindOffsetMin)
            return
        edit(t, TaskEdit(remindOffsetMin = Change.To(minutes)))
    }
    fun setRemind(t: Task, before: Int?) =
        edit(t, when {
            before != null -> TaskEdit(remind = true, remindBefore = before)
            // Turning off also clears a dated reminder.
            t.remindAt != null ->
                TaskEdit(remind = false, remindAt = Change.To(null))
            else -> TaskEdit(remind = false)
        })
    // Dated reminder: Change.To(atMs) binds it; null turns the reminder off.
    fun setRemindAt(t: Task, atMs: Long?) =
        if (atMs == null) setRemind(t, null)
        else edit(t, TaskEdit(remindAt = Change.To(atMs)))
    fun setNote(t: Task, text: String) {
        // The note is stored untrimmed and written only when it differs.
        if (text != t.note) edit(t, TaskEdit(note = text))
    }
    // Tapping the current category again clears it.
    fun setCategory(t: Task, c: String) = edit(
        t, TaskEdit(category = Change.To(if (t.category == c) null else c))
    )
    // Pomodoro plan; n <= 0 clears it.
    fun setPlan(t: Task, n: Int) = edit(
        t, TaskEdit(pomodoros = Change.To(if (n > 0) n else null))
    )
    // The planned pomodoros are derived from the duration.
    fun setDuration(t: Task, minutes: Int) =
        edit(
            t, TaskEdit(
                scheduledDurationMinutes = Change.To(minutes),
                pomodoros = Change.To(
                    TimeGridLayout.pomodorosFromMinutes(minutes)
                ),
            )
        )
    fun setRest(t: Task, on: Boolean) {
        // An unchanged flag writes nothing and shows no undo toast.
        if (on == t.rest) return
        edit(t, TaskEdit(rest = on))
        // Undo toast: the tap flips the flag back.
        toastFlow.value = ToastMsg(
            if (on) R.string.rest_on_toast else R.string.rest_off_toast,
            listOf(t.title),
            { edit(t.copy(rest = on), TaskEdit(rest = !on)) })
    }
    /** Repeat edit: the sorted days are shown optimistically while the
     *  task is open and written to the repository in the background. */
    fun setRepeat(t: Task, days: List<Int>) {
        if (t.id == openId.value) {
            val fresh = detail.value?.takeIf { it.id == t.id } ?: t
            guess.value = fresh.copy(repeat = days.sorted())
        }
        // Sorted in both places so the guess and the stored list agree, e.g. [5, 1, 3] becomes [1,
        // 3, 5].
        act { repo.setRepeat(t.id, days.sorted()) }
    }
    /** Appends a child step under [parentId]. Returns true on success; a
     *  failure shows the error toast and returns false. */
    suspend fun addStep(parentId: String, title: String): Boolean =
        try {
            repo.addTask(title.trim(), null, parentId)
            true
        } catch (e: Exception) {
            // Never swallow cancellation: a scope teardown must not
            // surface an error toast.
            if (e is CancellationException) throw e
            toastFlow.value = ToastMsg(messageFor(e))
            false
        }

    fun delete(t: Task) = act {
        repo.delete(t.id)
        // Set only after the delete returns; a failing delete shows the error toast instead.
        toastFlow.value = ToastMsg(
            R.string.deleted, listOf(t.title),
            undo = {
                act {
                    repo.restore(t.id)
                }
            },
        )
    }
    fun dismissToast() { toastFlow.value = null }

    // A fresh value from the feed replaces the optimistic guess.
    private val base = openId.flatMapLatest { id ->
        id?.let { repo.task(it) } ?: flowOf(null)
    }.onEach { guess.value = null }
    // The optimistic guess takes precedence over the live feed.
    val detail: StateFlow<Task?> =
        combine(base, guess) { b, g -> g ?: b }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    fun open(id: String?) {
        // Switching tasks drops the old guess; otherwise combine would keep showing the previous
        // task over the new feed.
        if (openId.value != id) guess.value = null
        openId.value = id
    }
    // Fire, don't await: the optimistic guess already shows the new value
    // and the repo write commits in the background. An error replaces the
    // toast and clears the guess, so the sheet falls back to committed state.
    private val toastFlow = MutableStateFlow<ToastMsg?>(null)
    private fun act(block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                block()
            } catch (e: Exception) {
                // Cancellation must propagate so a cleared scope ends quietly.
                if (e is CancellationException) throw e
                guess.value = null
                toastFlow.value = ToastMsg(messageFor(e))
            }
        }
    }
}
