/*
 * Drives a weekly review screen. It follows the week being viewed, loads the server's review for
 * that week, and keeps one local draft per week in Compose state. uiOf merges the draft and the
 * server data into a ReviewUi. A draft wins until a saved draft is overtaken by newer server
 * versions. edit records unsaved drafts. save sends the shown text and records the version count
 * the server should reach. step and openWeek change the asked week, which restarts the review
 * stream. Save results surface through toast.
 */
package live.today.app.ui.review

import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import live.today.app.R
import live.today.app.core.Clock
import live.today.app.core.mondayOf
import live.today.app.data.Device
import live.today.app.data.DeviceKind
import live.today.app.data.ReviewText
import live.today.app.data.Stat
import live.today.app.data.TodayRepository
import live.today.app.data.WeekReview
import live.today.app.ui.ToastMsg
import live.today.app.ui.messageFor

/**
 * 每周感言 + 回顾。
 *
 * ## 乐观
 *
 * 保存一周感言照例乐观：字落在屏上，后台补一个版本。
 *
 * ## 本地草稿失效
 *
 * 乐观保存之后本地稿继续领先于服务端。一旦服务端版本数超过本方保存之后该有的
 * 版本数，人被拉回服务端，已保存的本地稿随之失效。
 */
class ReviewViewModel(private val repo: TodayRepository, private val clock: Clock = Clock.system) : ViewModel() {

    /**
     * The Monday of today, taken in the repository's zone, so all week keys are Mondays.
     */
    private fun thisWeek(): LocalDate = mondayOf(clock.today(repo.zone))

    /** 要看的那一周（null = 这一周）。 */
    private val asked = MutableStateFlow<LocalDate?>(null)

    /** 跟着 [asked] 换——换周就断开老周的请求。 */
    val stat: StateFlow<Stat<WeekReview>> =
        asked
            .flatMapLatest { repo.review(it) }
            // 有作者就去补设备名。
            .onEach { s -> s.value?.authorDeviceId?.let { loadNamesFor(it) } }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), Stat<WeekReview>(null))

    /** 已经为之刷新过设备清单的作者 id。 */
    private val loadedDevices = HashSet<String>()

    /** 设备清单里没有这位作者时刷新一次清单——每台设备只试一次。 */
    private fun loadNamesFor(authorDeviceId: String) {
        val known = repo.devices.value.orEmpty()
        if (known.any { it.id == authorDeviceId }) return  // 清单里有了，不必再问
        // HashSet.add returns false on a repeat, so each unknown author id causes at most one
        // refresh for the life of this view model.
        if (!loadedDevices.add(authorDeviceId)) return     // 试过了，不重试
        viewModelScope.launch {
            // A failed refresh is ignored, and the id stays in loadedDevices, so it is not
            // retried.
            runCatching { repo.refreshDevices() }
        }
    }

    /**
     * 人写的本地稿，按周各记一份：翻过一周再回来，本地稿还是那周自己的字。
     */
    private data class Edited(
        val week: LocalDate,
        val text: ReviewText,
        val saved: Boolean,     // 是否已保存过这份 text
        val draftDevice: String?, // 这份稿归属的设备
        val versionsAfter: Int = 0, // 这次保存之后服务端该有的版本数
    )

    /**
     * A snapshot state map, so reads made during composition recompose when a draft changes.
     */
    private val locals = mutableStateMapOf<LocalDate, Edited>()

    /**
     * 这一周的本地稿：服务端版本越过本方保存之后的版本数就拉回服务端（见 [Edited]）。
     */
    private fun localFor(week: LocalDate, r: WeekReview?): Edited? {
        val l = locals[week] ?: return null
        // 只有已保存过的稿在服务端版本越过它时才失效；没保存过的稿一直保留。
        return if (!l.saved || r == null || r.versions <= l.versionsAfter) l else null
    }

    /**
     * 要显示哪周：服务端数据所属的那周，否则人要看的那周，否则这一周。
     */
    private fun shownWeek(s: Stat<WeekReview>): LocalDate =
        s.value?.stats?.weekStart ?: asked.value ?: thisWeek()

    /**
     * With devices null, no device names are resolved, so only a server-authored byline without a
     * name can appear.
     */
    fun uiOf(s: Stat<WeekReview>, devices: List<Device>? = null): ReviewUi {
        fun device(id: String?): Device? =
            if (id != null && devices != null) devices.firstOrNull { it.id == id } else null

        val be = s.value
        val showWeek = shownWeek(s)
        val l = localFor(showWeek, be)
        val text = l?.text ?: be?.text ?: ReviewText()
        // The draft's flag wins over the server's savedThisWeek, so a fresh edit reads as unsaved.
        val saved = (l?.saved ?: be?.savedThisWeek) ?: false
        val local = device(l?.draftDevice)
        val byline = when {
            // An Edited byline needs a draft whose device is found and is not of kind DEVICE. A
            // version number is shown only for a saved draft while the server has at least one
            // version.
            l != null && local != null && local.kind != DeviceKind.DEVICE ->
                ReviewBy.Edited(local.name, if (l.saved && be != null && be.versions > 0) be.versions else null)
            // Otherwise a server review with versions is credited to its author device, flagging
            // whether that device is of kind DEVICE or of some other kind.
            be != null && be.versions > 0 ->
                device(be.authorDeviceId).let { a ->
                    ReviewBy.Written(a?.name, a?.kind == DeviceKind.DEVICE, a != null && a.kind != DeviceKind.DEVICE, be.savedAt)
                }
            else -> null
        }
        return ReviewUi(s, text, saved, showWeek, showWeek == thisWeek(), byline)
    }

    /**
     * 人在编辑——写进没保存的本地稿，归属于眼下显示的那一周（[shownWeek]）。
     */
    fun edit(text: ReviewText) {
        val current = stat.value
        val showWeek = shownWeek(current)
        val prior = localFor(showWeek, current.value)
        // 沿用已有本地稿的设备，没有就用服务端作者的设备。
        val draftDevice = prior?.draftDevice ?: current.value?.authorDeviceId
        // Each edit resets saved to false and versionsAfter to 0, so localFor keeps this draft
        // however far the server's versions advance.
        locals[showWeek] = Edited(showWeek, text, false, draftDevice)
    }

    /** 按箭头换周，限在这一周到 104 周之前之间。 */
    fun step(delta: Int) {
        val cur = thisWeek()
        val tgt = shownWeek(stat.value).plusWeeks(delta.toLong())
        // Example: delta -1 from this week gives last Monday. A target past this week, or more
        // than 104 weeks back, is dropped.
        if (tgt.isAfter(cur) || tgt.isBefore(cur.minusWeeks(104))) return
        // This week is stored as null, so asked follows the clock.
        asked.value = if (tgt == cur) null else tgt
    }

    /**
     * 翻到 [week] 所在的那一周；没有 week、未来的周或这一周都回到这一周。
     */
    fun openWeek(week: LocalDate?) {
        val cur = thisWeek()
        val tgt = week?.let { mondayOf(it) }
        // Any date maps to its Monday, so a Wednesday two weeks ago opens that week.
        asked.value = if (tgt == null || tgt.isAfter(cur) || tgt == cur) null else tgt // null = 这一周
    }

    /**
     * 保存眼下显示的那一周的感言；没有本地稿就存显示着的那份。
     */
    fun save() {
        val s = stat.value
        // Called without devices, because only the text is needed here.
        val ui = uiOf(s)
        val week = shownWeek(s)
        val text = ui.text
        // 保存成功之后服务端该有的版本数。
        val after = (s.value?.versions ?: 0) + 1
        viewModelScope.launch {
            try {
                repo.saveReview(text, week)
                // 保存期间人又改了字，就留着新的本地稿。
                val l = locals[week]
                // Texts are compared after the save completes, so an edit typed mid-save stays
                // unsaved instead of being marked saved.
                val keep = if (l != null && l.text != text) l else Edited(week, text, true, l?.draftDevice ?: s.value?.authorDeviceId, after)
                locals[week] = keep
                _toast.value = ToastMsg(R.string.rv_toast)
            } catch (e: Exception) {
                // 协程不能吃下取消信号。
                if (e is CancellationException) throw e
                // messageFor turns the failure into the toast text; the local draft is left as it
                // was.
                _toast.value = ToastMsg(messageFor(e))
            }
        }
    }

    // ──── toast ────

    private val _toast = MutableStateFlow<ToastMsg?>(null)
    val toast: StateFlow<ToastMsg?> = _toast.asStateFlow()
    fun dismissToast() { _toast.value = null }
}
