/*
 * MainRoute assembles the app's main screen: it creates one view model per area, collects their
 * state flows, and keeps navigation and overlay state (page, quick-add, detail, menus, pending gap
 * fill) in remembered or saveable variables. Screens and sheets send events through callback
 * bundles into view-model methods, and the collected state that returns decides which sheets and
 * menus are composed on top of the shell. Notification launches arrive through
 * container.promptLaunch and are cleared once handled. Toasts from every view model and local
 * source are merged into a single ToastHost, and dismissing it clears all of them.
 */
package live.today.app.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import live.today.app.AppContainer
import live.today.app.R
import live.today.app.data.Live
import live.today.app.data.RepoStatus
import live.today.app.data.Task
import live.today.app.data.TodayException
import live.today.app.data.TodayRepository
import live.today.app.data.local.ThemeChoice
import live.today.app.prompts.PromptLaunch
import live.today.app.prompts.PromptNotifier
import live.today.app.timer.PillSettings
import live.today.app.ui.components.PomoSheet
import live.today.app.ui.components.sheetMaxWidth
import live.today.app.ui.detail.DetailCallbacks
import live.today.app.ui.detail.DetailSheet
import live.today.app.ui.detail.EditViewModel
import live.today.app.ui.farm.FarmScreen
import live.today.app.ui.farm.FarmViewModel
import live.today.app.ui.farm.GapCallbacks
import live.today.app.ui.farm.GapPickSheet
import live.today.app.ui.farm.GapSheet
import live.today.app.ui.farm.gapsFor
import live.today.app.ui.farm.wholeFor
import live.today.app.ui.items.ItemsFilter
import live.today.app.ui.items.ItemsScreen
import live.today.app.ui.items.ItemsViewModel
import live.today.app.ui.more.MoreCallbacks
import live.today.app.ui.more.MoreScreen
import live.today.app.ui.more.MoreSheet
import live.today.app.ui.more.MoreSheets
import live.today.app.ui.more.MoreUi
import live.today.app.ui.more.MoreViewModel
import live.today.app.ui.more.UpdateBanner
import live.today.app.ui.prompts.PromptPickRoute
import live.today.app.ui.repeats.RepeatsScreen
import live.today.app.ui.repeats.RepeatsViewModel
import live.today.app.ui.review.ReviewScreen
import live.today.app.ui.review.ReviewViewModel
import live.today.app.ui.today.BackgroundMenu
import live.today.app.ui.today.CardMenu
import live.today.app.ui.today.FocusScreen
import live.today.app.ui.today.LiveCallbacks
import live.today.app.ui.today.ParkedMenu
import live.today.app.ui.today.QuickAddSheet
import live.today.app.ui.today.RowActions
import live.today.app.ui.today.StartMenu
import live.today.app.ui.today.TodayScreen
import live.today.app.ui.today.TodayViewModel
import live.today.app.ui.today.UndoConfirm
import live.today.app.ui.today.sameItem
import live.today.app.ui.today.showsIdle
import live.today.app.ui.usage.UsageViewModel
import live.today.app.update.Updates

/**
 * Root composable of the signed-in UI; every page, sheet and menu below reads or writes the local
 * state declared in this function, so the order of declarations matters only where a later value
 * is derived from an earlier one.
 */
@Composable
internal fun MainRoute(
    container: AppContainer,
    repository: TodayRepository,
    deviceName: String,
    themeChoice: ThemeChoice,
) {
    // viewModel with a factory lambda runs the lambda only when no instance exists yet for the
    // current ViewModelStoreOwner, so these view models and their state survive recomposition and
    // configuration changes.
    val todayVm: TodayViewModel = viewModel { TodayViewModel(repository, container.clock) }
    val moreVm: MoreViewModel = viewModel { MoreViewModel(repository, container) }
    val usageVm: UsageViewModel = viewModel { UsageViewModel(container.usage, container.usageUpload) }
    val editVm: EditViewModel = viewModel { EditViewModel(repository) }
    val farmVm: FarmViewModel = viewModel { FarmViewModel(repository, container.clock) }
    val reviewVm: ReviewViewModel = viewModel { ReviewViewModel(repository, container.clock) }
    val itemsVm: ItemsViewModel = viewModel { ItemsViewModel(repository) }
    val repeatsVm: RepeatsViewModel = viewModel { RepeatsViewModel(repository) }
    val context = LocalContext.current
    // The wide flag changes back handling, whether Today gets a More entry, and where the toast
    // sits.
    val wide = isWide()
    // A sign-out reported by the repository also clears the container's local state.
    val status by repository.status.collectAsStateWithLifecycle()
    // Keyed on status, so the effect reruns only when the status value changes, and it acts only
    // on SIGNED_OUT.
    LaunchedEffect(status) { if (status == RepoStatus.SIGNED_OUT) container.forget() }

    // Sync notices from the repository surface as a local toast.
    var syncToast by remember { mutableStateOf<ToastMsg?>(null) }
    // Keyed on the repository, so collection restarts only if a different repository instance is
    // passed in; each new notice replaces any sync toast still showing.
    LaunchedEffect(repository) { repository.notices.collect { syncToast = it.toToast() } }

    // unsynced and ready are not shown directly; both feed MoreUi below, ready only as an optional
    // update banner.
    val unsynced by repository.unsynced.collectAsStateWithLifecycle()
    val ready by container.updates.ready.collectAsStateWithLifecycle()

    // Every resume refreshes the today state and reloads usage, so data is current after returning
    // from the background.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        todayVm.refresh()
        usageVm.reload()
    }

    // Saveable state survives recreation; the page starts on the schedule.
    var page by rememberSaveable { mutableStateOf(Page.SCHEDULE) }
    var filter by rememberSaveable { mutableStateOf(ItemsFilter.OPEN) }
    var focusOpen by rememberSaveable { mutableStateOf(false) }
    var sheetOpen by rememberSaveable { mutableStateOf(false) }
    // Day requested for the quick-add sheet; "none" asks for an undated item.
    var addDate by rememberSaveable { mutableStateOf<String?>(null) }
    var moreSheet by rememberSaveable { mutableStateOf<String?>(null) }
    var detailId by rememberSaveable { mutableStateOf<String?>(null) }
    // detailTask uses plain remember, so after recreation only detailId is restored and the detail
    // sheet waits for editVm.detail to load.
    var detailTask by remember { mutableStateOf<Task?>(null) }
    var pomoTask by remember { mutableStateOf<Task?>(null) }
    var scanToast by remember { mutableStateOf<ToastMsg?>(null) }
    var fillDate by rememberSaveable { mutableStateOf<String?>(null) }
    // -1 means no slot was chosen; gapsFor and wholeFor then receive null.
    var fillSlot by rememberSaveable { mutableIntStateOf(-1) }
    // Runs on every detailId change, including the change to null when the detail sheet closes.
    LaunchedEffect(detailId) { editVm.open(detailId) }

    // The notification deep link is handled once and then cleared.
    val promptLaunch by container.promptLaunch.collectAsStateWithLifecycle()
    var promptToast by remember { mutableStateOf<ToastMsg?>(null) }
    LaunchedEffect(promptLaunch) {
        val launch = promptLaunch
        // Offline launches only show a toast; clearing the value ends handling.
        if (launch == PromptLaunch.Offline) {
            promptToast = ToastMsg(R.string.prompt_offline)
            container.promptLaunch.value = null
        }
        if (launch is PromptLaunch.Review) {
            PromptNotifier.cancel(context, launch.id)
            // A failed act opens the review without a week.
            val weekStart = try {
                // actPrompt suspends; only TodayException is caught here, so any other exception
                // escapes the effect.
                repository.actPrompt(launch.id, "open_review").weekStart
            } catch (e: TodayException) {
                null
            }
            reviewVm.openWeek(weekStart)
            page = Page.REVIEW
            // Cleared last: clearing changes this effect's key, which cancels it.
            container.promptLaunch.value = null
        }
        // Nothing after the clear suspends, so clearing first cannot cut the rest of this branch
        // short.
        if (launch is PromptLaunch.Gaps) {
            container.promptLaunch.value = null
            PromptNotifier.cancel(context, launch.id)
            farmVm.goToday()
            page = Page.FARM
            fillDate = container.clock.today().toString()
            fillSlot = -1
        }
    }
    // A Pick launch is not cleared by the effect; it stays set while PromptPickRoute is shown, and
    // that route clears it through its own callback.
    val pick = promptLaunch as? PromptLaunch.Pick

    // result.contents is null when the scan is cancelled; a code closes any More sheet before the
    // lookup starts.
    val launcher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val code = result.contents
        if (code != null) {
            moreSheet = null
            moreVm.lookup(code)
        }
    }
    // Resolved during composition because the launch lambda below runs outside composition.
    val scanPrompt = stringResource(R.string.scan_prompt)

    val ui by todayVm.ui.collectAsStateWithLifecycle()
    val toast by todayVm.toast.collectAsStateWithLifecycle()
    val moreToast by moreVm.toast.collectAsStateWithLifecycle()
    val editToast by editVm.toast.collectAsStateWithLifecycle()
    val reviewToast by reviewVm.toast.collectAsStateWithLifecycle()
    val farmToast by farmVm.toast.collectAsStateWithLifecycle()
    val repeatsToast by repeatsVm.toast.collectAsStateWithLifecycle()
    val focus by editVm.focus.collectAsStateWithLifecycle()
    val detail by editVm.detail.collectAsStateWithLifecycle()
    val devices by moreVm.devices.collectAsStateWithLifecycle()
    val loadFailed by moreVm.loadFailed.collectAsStateWithLifecycle()
    val pairStep by moreVm.pair.collectAsStateWithLifecycle()

    // Setting detailTask along with the id lets the detail sheet appear at once, before editVm has
    // loaded that id.
    val openTask: (Task) -> Unit = { t ->
        detailTask = t
        detailId = t.id
    }
    val openPomos: (Task) -> Unit = { t -> pomoTask = t }
    var rowMenu by remember { mutableStateOf<Live?>(null) }
    var cardMenu by remember { mutableStateOf<Live?>(null) }
    var parked by remember { mutableStateOf<Task?>(null) }
    // A running item opens the detail of its task, looked up among today's and overdue tasks.
    val openLive: (Live) -> Unit = { l ->
        detailTask = (ui.day.tasks + ui.day.overdue).firstNotNullOfOrNull { it.find(l.taskId) }
        detailId = l.taskId
    }

    // Positional arguments, so their order must match the LiveCallbacks parameter order.
    val callbacks = LiveCallbacks(
        todayVm::finish,
        todayVm::complete,
        todayVm::pause,
        todayVm::resume,
        todayVm::undo,
        todayVm::front,
        { focusOpen = true },
        openPomos,
        { rowMenu = it },
        openLive,
        { cardMenu = it },
        todayVm::takeBreak,
    )

    // Menus close once the item they were opened for is no longer running.
    val menuLive = rowMenu?.let { menu -> ui.background.firstOrNull { sameItem(it, menu) } }
    // Keyed on the boolean, so the effect runs only when menuLive switches between null and
    // non-null; when the item stops running the key flips and the menu state is dropped.
    LaunchedEffect(menuLive == null) { if (menuLive == null) rowMenu = null }
    val cardLive = cardMenu?.let { menu -> ui.live?.takeIf { sameItem(it, menu) } }
    LaunchedEffect(cardLive == null) { if (cardLive == null) cardMenu = null }

    val live = ui.live
    val startChoice by todayVm.startMenu.collectAsStateWithLifecycle()
    val undoAsk by todayVm.undoAsk.collectAsStateWithLifecycle()
    // Closes the focus view once nothing is live, so it does not reopen when a new item starts.
    LaunchedEffect(live == null) { if (live == null) focusOpen = false }
    val untimedAs by moreVm.untimedAs.collectAsStateWithLifecycle()

    // Positional as well; rememberNowMillis supplies the current time used by the More screens.
    val moreUi = MoreUi(
        devices,
        loadFailed,
        themeChoice,
        deviceName,
        pairStep,
        rememberNowMillis(container),
        unsynced,
        ready?.let { UpdateBanner(it.release.versionName, it.release.notes) },
        container.allowHttp,
        PillSettings.available(),
        untimedAs,
    )

    // The first callback reloads usage before showing the More page so the usage figures are
    // current.
    val moreCallbacks = MoreCallbacks(
        {
            usageVm.reload()
            page = Page.MORE
        },
        { page = Page.ITEMS },
        { page = Page.REPEATS },
        container::setTheme,
        moreVm::remove,
        moreVm::lookup,
        { launcher.launch(ScanOptions().setPrompt(scanPrompt)) },
        moreVm::decide,
        moreVm::closePair,
        moreVm::signOut,
        { context.startActivity(Updates.installIntent(context)) },
        { PillSettings.open(context) },
        moreVm::setUntimed,
    )

    // A pending pair step keeps the add sheet open.
    val sheet = MoreSheet.parse(moreSheet) ?: if (pairStep != null) MoreSheet.Add else null
    val focusShown = focusOpen && live != null
    // Both candidates must match detailId, so data left from a previously opened task is never
    // shown; loaded detail wins over the tapped copy.
    val detailTarget = detail?.takeIf { it.id == detailId } ?: detailTask?.takeIf { it.id == detailId }

    // Farm state is collected only while a fill is pending on the farm page.
    val gapFarm = if (page == Page.FARM && fillDate != null) {
        farmVm.ui.collectAsStateWithLifecycle().value
    } else {
        null
    }
    // The day is used only once loaded, with coverage, and for the requested date; otherwise no
    // gap sheet is shown.
    val gapDay = gapFarm?.stat?.value?.takeIf { it.coverage != null && it.date.toString() == fillDate }
    // Leaving the farm page drops any pending fill request.
    LaunchedEffect(page) { if (page != Page.FARM) fillDate = null }
    // The fill request is dropped once the day has loaded without coverage or failed to load.
    LaunchedEffect(gapFarm?.stat) {
        val stat = gapFarm?.stat ?: return@LaunchedEffect
        val day = stat.value
        // For example, a loaded day with null coverage clears fillDate, and a day that never
        // loaded clears it only once stat.failed is true; a day still loading keeps the request.
        if (fillDate != null && (if (day != null) day.coverage == null else stat.failed)) fillDate = null
    }

    // Any open sheet or menu moves the toast to the top and hides the shell from accessibility.
    val overlay = sheetOpen || focusShown || sheet != null || detailTarget != null || pomoTask != null ||
        startChoice != null || undoAsk != null || menuLive != null || pick != null || gapDay != null ||
        cardLive != null || parked != null

    // Farm, Review and More always go back to the schedule; Items and Repeats do so only on wide
    // layouts, and on narrow ones back is left to other handlers.
    BackHandler(
        page == Page.FARM || page == Page.REVIEW || page == Page.MORE ||
            wide && (page == Page.ITEMS || page == Page.REPEATS),
    ) { page = Page.SCHEDULE }
    // Narrow layouts give Today a way to open More; wide layouts pass null.
    val onMore: (() -> Unit)? = if (wide) null else { { page = Page.MORE } }

    val actions = RowActions(
        onSquare = todayVm::tapSquare,
        onOpen = openTask,
        onPomos = openPomos,
        onLongStart = todayVm::longStart,
        onDelete = editVm::delete,
        onComplete = todayVm::completeTask,
    )
    // An idle time is shown only while the live item is paused and showsIdle allows it.
    val idleSince = ui.idleSince?.takeIf { live != null && live.paused && showsIdle(ui) }

    MainShell(
        page,
        { page = it },
        !sheetOpen,
        {
            // Clearing addDate makes the quick-add sheet choose its day from the current page.
            addDate = null
            sheetOpen = true
        },
        if (overlay) Modifier.clearAndSetSemantics {} else Modifier,
        wide,
        live,
        idleSince,
    ) {
        when (page) {
            Page.SCHEDULE -> TodayScreen(ui, actions, callbacks, { parked = it }, onMore)
            // The farm screen asks for a fill by date string and slot; fillSlot is reset only by
            // the Gaps launch.
            Page.FARM -> FarmScreen(farmVm, wide) { date, slot ->
                fillDate = date
                fillSlot = slot
            }
            Page.REVIEW -> ReviewScreen(reviewVm)
            // The Items screen may request a specific day string, or "none" for an undated item.
            Page.ITEMS -> ItemsScreen(itemsVm, filter, { filter = it }, actions) { date ->
                addDate = date
                sheetOpen = true
            }
            Page.REPEATS -> RepeatsScreen(repeatsVm, openTask)
            Page.MORE -> MoreScreen(moreUi, moreCallbacks, usageVm) { moreSheet = it }
        }
    }

    if (sheetOpen) {
        val requested = addDate
        // For example, "none" gives null, a string that does not parse also gives null, no request
        // on the schedule uses the day being viewed, other pages except Items use today, and Items
        // without a request gives null.
        val date = when {
            requested == "none" -> null
            requested != null -> runCatching { LocalDate.parse(requested) }.getOrNull()
            page == Page.SCHEDULE -> ui.day.date
            page != Page.ITEMS -> ui.today
            else -> null
        }
        QuickAddSheet(
            date,
            ui.today,
            { title, day, time -> todayVm.add(title, day, time) },
            {
                // Dismissal clears the requested day too, so the next open starts from the page
                // default.
                sheetOpen = false
                addDate = null
            },
        )
    }

    if (detailTarget != null) {
        DetailSheet(
            detailTarget,
            ui.today,
            focus,
            DetailCallbacks(
                editVm::rename,
                editVm::setDay,
                editVm::setTime,
                editVm::setRemind,
                editVm::setRemindAt,
                editVm::setNote,
                editVm::setCategory,
                editVm::setRepeat,
                editVm::setPlan,
                editVm::setRest,
                { task, text -> editVm.addStep(task.id, text) },
                editVm::delete,
            ),
            {
                detailId = null
                detailTask = null
            },
            container.clock,
            editVm.zone,
        )
    }

    // A task without a pomodoro plan is shown as planning zero.
    pomoTask?.let { task ->
        PomoSheet(
            task.title,
            task.pomodoros ?: 0,
            task.pomosDone,
            focus,
            { editVm.setPlan(task, it) },
            { pomoTask = null },
        )
    }

    MoreSheets(sheet, moreUi, moreCallbacks) {
        moreSheet = null
        moreVm.closePair()
    }

    if (pick != null) {
        PromptPickRoute(
            pick,
            repository,
            container.clock,
            { promptToast = it },
            { container.promptLaunch.value = null },
        )
    }

    if (gapFarm != null && gapDay != null) {
        // Current clock time in the system zone as minutes since midnight; 14:35 gives 875.
        val time = Instant.ofEpochMilli(container.clock.now()).atZone(ZoneId.systemDefault()).toLocalTime()
        val minuteOfDay = time.hour * 60 + time.minute
        // A negative fillSlot is passed as null, so the gaps are computed for the whole day rather
        // than one slot.
        val gaps = gapsFor(gapDay, fillSlot.takeIf { it >= 0 }, gapFarm.today, minuteOfDay)
        val restTitle = stringResource(R.string.gap_rest)
        GapSheet(
            gapDay,
            gaps,
            farmVm.marks,
            { gap -> farmVm.gapLabel(gapDay, gap) },
            GapCallbacks(
                { gap, fill, title -> farmVm.fill(gapDay, gap, fill, title) },
                { gap -> farmVm.rest(gapDay, gap) },
                { gap -> farmVm.openPick(gapDay, gap) },
                { farmVm.restAll(gapDay, gaps, restTitle) },
            ),
            {
                // Closing the gap sheet drops the fill request and any open pick sheet.
                fillDate = null
                farmVm.closePick()
            },
            wholeFor(gapDay, fillSlot.takeIf { it >= 0 }, gaps.singleOrNull(), gapFarm.today, minuteOfDay),
        )
        // The pick sheet is composed after the gap sheet so it appears above it while
        // farmVm.picking is set.
        farmVm.picking?.let { picking ->
            GapPickSheet(
                picking,
                farmVm.pickRows,
                { title -> farmVm.pickTitle(gapDay, picking, title) },
                { row -> farmVm.pickRow(gapDay, picking, row) },
                farmVm::closePick,
            )
        }
    }

    if (focusShown) {
        // focusShown already requires live to be non-null.
        FocusScreen(live!!, callbacks, { focusOpen = false }, ui.background.size)
    }

    startChoice?.let { choice ->
        StartMenu(
            choice.title,
            choice.frontTitle,
            { todayVm.chooseStart(choice, false) },
            { todayVm.chooseStart(choice, true) },
            todayVm::closeStartMenu,
        )
    }

    if (menuLive != null) {
        BackgroundMenu(menuLive, callbacks) { rowMenu = null }
    }

    if (cardLive != null) {
        // Rest timers show no title; other items prefer their task's current title.
        val title = if (!cardLive.isRestTimer) {
            (ui.day.tasks + ui.day.overdue).firstNotNullOfOrNull { it.find(cardLive.taskId) }?.title
                ?: cardLive.title
        } else {
            ""
        }
        // The break action and dismissal both refer to the matched running item, not the stored
        // menu copy.
        CardMenu(cardLive, title, { todayVm.takeBreak(cardLive) }, { cardMenu = null })
    }

    // Every parked action either acts on the task or opens its detail; only the last callback
    // clears parked.
    parked?.let { task ->
        ParkedMenu(
            task,
            ui.live,
            { todayVm.resumeParked(task) },
            { todayVm.resumeAlongside(task) },
            { openTask(task) },
            { todayVm.completeTask(task) },
            { editVm.delete(task) },
            { parked = null },
        )
    }

    // The undo confirmation shows the minutes being undone; confirming or keeping is decided by
    // todayVm.
    undoAsk?.let { ask ->
        UndoConfirm(ask.minutes, todayVm::confirmUndo, todayVm::keepUndo)
    }

    // Only the first non-null toast in this order is shown; when today and edit both hold a toast,
    // today's appears.
    val msg = toast ?: editToast ?: moreToast ?: reviewToast ?: farmToast ?: repeatsToast ?: scanToast ?: syncToast
        ?: promptToast
    Box(
        Modifier.fillMaxSize().then(
            when {
                // With an overlay open, the toast sits at the top below the status bar; otherwise
                // it sits above the navigation bar, 16dp up on wide layouts and 76dp on narrow
                // ones.
                overlay -> Modifier.statusBarsPadding().padding(top = 8.dp)
                wide -> Modifier.navigationBarsPadding().padding(bottom = 16.dp)
                else -> Modifier.navigationBarsPadding().padding(bottom = 76.dp)
            },
        ),
        contentAlignment = if (overlay) Alignment.TopCenter else Alignment.BottomCenter,
    ) {
        ToastHost(
            msg,
            {
                // Dismissing clears every source, so toasts queued behind the visible one are
                // dropped as well.
                todayVm.dismissToast()
                editVm.dismissToast()
                moreVm.dismissToast()
                reviewVm.dismissToast()
                farmVm.dismissToast()
                repeatsVm.dismissToast()
                scanToast = null
                syncToast = null
                promptToast = null
            },
            Modifier.widthIn(max = sheetMaxWidth),
        )
    }
}
