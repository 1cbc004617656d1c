/*
 * Builds the repeats screen state by combining repository rule snapshots with two local optimistic
 * overlays (per-rule day overrides and hidden stopped ids) and the connection status. Each action
 * changes an overlay first so the UI updates at once, then calls the repository, and rolls the
 * overlay back with an error toast if that fails. The toast and the pending card id are signals
 * that the screen clears through dismissToast and clearPending.
 */
package live.today.app.ui.repeats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import live.today.app.R
import live.today.app.core.Clock
import live.today.app.data.RepeatRule
import live.today.app.data.RepeatsState
import live.today.app.data.RepoStatus
import live.today.app.data.TodayRepository
import live.today.app.ui.ToastMsg
import live.today.app.ui.messageFor

class RepeatsViewModel(
    private val repo: TodayRepository,
    private val clock: Clock = Clock.system,
) : ViewModel() {

    // 请求中的乐观态：rule.id -> 覆盖后的 days。
    private val guess = MutableStateFlow<Map<String, List<Int>>>(emptyMap())

    // 已乐观停用的 rule id，渲染时从列表中剔除；撤销或失败时移出。
    private val stopped = MutableStateFlow<Set<String>>(emptySet())

    private val _toast = MutableStateFlow<ToastMsg?>(null)
    val toast: StateFlow<ToastMsg?> = _toast.asStateFlow()

    // 刚新建、等页面打开卡片的固定任务 id。
    private val _pendingOpen = MutableStateFlow<String?>(null)
    val pendingOpen: StateFlow<String?> = _pendingOpen.asStateFlow()

    /**
     * Every repository snapshot wipes all day overrides before combine runs, so a snapshot that
     * lands while setRepeat is still running also drops that guess. WhileSubscribed(5000) keeps
     * the upstream alive for five seconds after the last collector leaves, and the initial value
     * is an empty online list.
     */
    val ui: StateFlow<RepeatsUi> =
        combine(
            repo.repeats()
                // 每来一次快照就清掉乐观 days 覆盖。
                .onEach { guess.value = emptyMap() },
            guess, stopped, repo.status,
        ) { state, g, stop, status ->
            val adjusted = state.rules
                // 剔除已乐观停用的。
                .filterNot { it.id in stop }
                // 再叠乐观 days 覆盖。
                .map { g[it.id]?.let { ds -> it.copy(days = ds) } ?: it }
            RepeatsUi(
                state = state.copy(rules = adjusted),
                offline = status == RepoStatus.OFFLINE,
            )
        }.stateIn(
            viewModelScope, SharingStarted.WhileSubscribed(5000),
            RepeatsUi(RepeatsState(emptyList(), false), false),
        )

    /** 停掉这条固定任务。 */
    fun stop(r: RepeatRule) = stop(r.id, r.title)

    /** 停用一条固定任务：乐观隐藏列表，再调 repo，成功后给出可撤销的提示。 */
    fun stop(id: String, title: String) {
        // 乐观剔除：点了之后立刻看不到这一条。
        stopped.value = stopped.value + id
        // A rule that was just hidden should not stay queued for its card to open.
        if (_pendingOpen.value == id) _pendingOpen.value = null
        viewModelScope.launch {
            try {
                repo.stopRepeat(id)
                // The undo action captures only the id, so restore can run after this rule has
                // left the list.
                _toast.value = ToastMsg(
                    R.string.rep_stopped, listOf(title),
                    undo = { restore(id) },
                )
            } catch (e: Exception) {
                // Cancellation is rethrown so that leaving the scope stops the coroutine and is
                // not reported as a failed stop.
                if (e is CancellationException) throw e
                // 失败回滚乐观 + 报错。
                stopped.value = stopped.value - id
                _toast.value = ToastMsg(messageFor(e))
            }
        }
    }

    /** 撤销停用：UI 立刻看到这条回来，再调 repo 恢复。 */
    private fun restore(id: String) {
        stopped.value = stopped.value - id
        viewModelScope.launch {
            try {
                repo.restoreRepeat(id)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // If restore fails, the rule is hidden again to match the still-stopped server
                // state.
                stopped.value = stopped.value + id
                _toast.value = ToastMsg(messageFor(e))
            }
        }
    }

    /** 新建一条固定任务；标题为空或失败时返回 false。 */
    suspend fun add(title: String): Boolean {
        val t = title.trim()
        // A whitespace-only title fails here without calling the repository.
        if (t.isEmpty()) return false
        return try {
            val today = clock.today(repo.zone)
            val id = repo.addRepeat(t, today)
            // The status is read after addRepeat returns, so it reflects the state after the add
            // attempt.
            if (repo.status.value == RepoStatus.OFFLINE) {
                // 离线新增：给提示，不打开卡片。
                _pendingOpen.value = null
                _toast.value = ToastMsg(R.string.rep_added_offline)
            } else {
                _pendingOpen.value = id
            }
            true
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            _toast.value = ToastMsg(messageFor(e))
            false
        }
    }

    /** 清空待打开的固定任务 id。 */
    fun clearPending() { _pendingOpen.value = null }

    /** 切换"周几"勾选，乐观显示后再调 repo 保存。 */
    fun toggleDay(r: RepeatRule, i: Int) {
        // With days [1,3], i=3 gives [1] and i=2 gives [1,2,3]; removing the only remaining day
        // gives an empty list, which is refused below.
        val next = if (i in r.days) r.days - i else (r.days + i).sorted()
        if (next.isEmpty()) {
            _toast.value = ToastMsg(R.string.rep_need_one)
            return
        }
        // 乐观覆盖：UI 立刻更新，等下一次 snapshot 才真正替换成服务端值。
        guess.value = guess.value + (r.id to next)
        viewModelScope.launch {
            try {
                repo.setRepeat(r.id, next)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // 失败：回滚乐观态，并提示用户。
                guess.value = guess.value - r.id
                _toast.value = ToastMsg(messageFor(e))
            }
        }
    }

    fun dismissToast() { _toast.value = null }
}
