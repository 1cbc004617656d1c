/*
 * Draws the app's root: it picks colours, palette, canvas and motion from the container's flows,
 * then shows a blank loading surface, the sign-in flow or the main screen, depending on the
 * session. SessionScope gives each signed-in repository, or the signed-out state, its own
 * ViewModelStore, so every ViewModel made under it belongs to that session alone. MainRoute builds
 * the main screen's ViewModels and keeps the page, sheet and menu state. It reacts to prompt
 * launches and to repository status, works out whether anything is floating over the shell, then
 * draws the shell, the overlays and one merged toast. The private helpers at the end build
 * ViewModels from stored preferences and hold small navigation, pairing and farm steps.
 */
package live.today.app.ui

import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import live.today.app.AppContainer
import live.today.app.Session
import live.today.app.data.local.ThemeChoice
import live.today.app.ui.theme.TodayMotion
import live.today.app.ui.theme.TodayTheme
import live.today.app.ui.theme.Today
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import live.today.app.ui.entry.EntryCallbacks
import live.today.app.ui.entry.EntryScreen
import live.today.app.ui.entry.EntryStep
import live.today.app.ui.entry.EntryViewModel
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import live.today.app.R
import live.today.app.data.Live
import live.today.app.data.RepoStatus
import live.today.app.data.SyncNotice
import live.today.app.data.Task
import live.today.app.data.TodayException
import live.today.app.data.TodayRepository
import live.today.app.data.local.CanvasChoice
import live.today.app.data.local.PaletteChoice
import live.today.app.prompts.PromptLaunch
import live.today.app.prompts.PromptNotifier
import live.today.app.timer.PillSettings
import live.today.app.ui.components.PomoSheet
import live.today.app.ui.components.SheetMaxWidth
import live.today.app.ui.contact.ContactViewModel
import live.today.app.ui.detail.DetailCallbacks
import live.today.app.ui.detail.DetailSheet
import live.today.app.ui.detail.EditViewModel
import live.today.app.ui.farm.FarmViewModel
import live.today.app.ui.farm.GapCallbacks
import live.today.app.ui.farm.GapPickSheet
import live.today.app.ui.farm.GapSheet
import live.today.app.ui.farm.gapsFor
import live.today.app.ui.farm.wholeFor
import live.today.app.ui.items.ItemsFilter
import live.today.app.ui.items.ItemsViewModel
import live.today.app.ui.more.MoreCallbacks
import live.today.app.ui.more.MoreSheet
import live.today.app.ui.more.MoreSheets
import live.today.app.ui.more.MoreUi
import live.today.app.ui.more.MoreViewModel
import live.today.app.ui.more.UpdateBanner
import live.today.app.ui.prompts.PromptPickRoute
import live.today.app.ui.repeats.RepeatsViewModel
import live.today.app.ui.review.ReviewViewModel
import live.today.app.ui.today.BackgroundMenu
import live.today.app.ui.today.CardMenu
import live.today.app.ui.today.FocusScreen
import live.today.app.ui.today.LiveCallbacks
import live.today.app.ui.today.ParkedCallbacks
import live.today.app.ui.today.ParkedMenu
import live.today.app.ui.today.QuickAddSheet
import live.today.app.ui.today.RowActions
import live.today.app.ui.today.SchedMode
import live.today.app.ui.today.StartMenu
import live.today.app.ui.today.TodayCallbacks
import live.today.app.ui.today.TodayViewModel
import live.today.app.ui.today.UndoConfirm
import live.today.app.ui.today.sameItem
import live.today.app.ui.today.showsIdle
import live.today.app.ui.usage.UsageViewModel
import live.today.app.update.Updates
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.journeyapps.barcodescanner.ScanIntentResult
import java.util.Locale
import live.today.app.data.FarmDay
import live.today.app.data.Gap
import live.today.app.pairing.PairCode
import live.today.app.ui.farm.Fill
import live.today.app.ui.prompts.PickRow
import live.today.app.ui.today.GridView
import live.today.app.ui.today.SchedView

/**
 * SYSTEM reads the platform setting inside composition, so switching the system theme recomposes
 * with the new answer; LIGHT and DARK ignore it.
 */
@Composable
fun isDark(theme: ThemeChoice): Boolean = when (theme) {
  ThemeChoice.SYSTEM -> isSystemInDarkTheme()
  ThemeChoice.LIGHT -> false
  ThemeChoice.DARK -> true
}

/** Reduced motion means the system animator duration scale is off; it is re-read on every resume. */
@Composable
private fun rememberReducedMotion(): Boolean {
  // The setting is read through the context's content resolver, so each read returns the value the
  // system holds right then.
  val resolver = LocalContext.current.contentResolver
  // A missing setting falls back to 1f, so only an explicit zero counts as reduced; a scale of 0.5
  // still animates.
  fun read() = Settings.Global.getFloat(resolver, "animator_duration_scale", 1f) == 0f
  // Holding the first read in state means the value changes only when the resume effect below
  // stores a new one.
  var reduced by remember { mutableStateOf(read()) }
  // The setting is changed in system settings while this app is in the background, so resuming is
  // when a new value can first be seen.
  LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { reduced = read() }
  return reduced
}

@Composable
fun TodayRoot(container: AppContainer) {
  // Each choice is collected with the lifecycle, so collection pauses while the app is stopped and
  // restarts with the latest value.
  val themeChoice by container.theme.collectAsStateWithLifecycle()
  val paletteChoice by container.palette.collectAsStateWithLifecycle()
  val canvasChoice by container.canvas.collectAsStateWithLifecycle()
  val reducedMotion = rememberReducedMotion()
  // The theme wraps every session branch, the loading box included, so Today.colors can be read
  // everywhere below.
  TodayTheme(
    dark = isDark(themeChoice),
    motion = TodayMotion(animate = !reducedMotion, clock = container.clock, ticks = true),
    palette = paletteChoice,
    canvas = canvasChoice,
  ) {
    val session by container.session.collectAsStateWithLifecycle()
    when (val current = session) {
      // While the session loads, only the background colour is drawn, with no entry or main
      // content.
      Session.Loading -> Box(Modifier.fillMaxSize().background(Today.colors.bg))
      // The signed-out state has no repository, so the session object itself is the key for the
      // store.
      Session.SignedOut -> SessionScope(current) {
        EntryRoute(container)
      }
      is Session.Remote -> SessionScope(current.repo) {
        MainRoute(container, current.repo, current.server, themeChoice, paletteChoice, canvasChoice)
      }
      is Session.Demo -> SessionScope(current.repo) {
        // A demo session runs MainRoute with no server address.
        MainRoute(container, current.repo, null, themeChoice, paletteChoice, canvasChoice)
      }
    }
  }
}

/** Scopes the ViewModels created under [content] to a ViewModelStore keyed on the repo, so each
 *  session gets fresh ViewModels instead of ones built up for a different repository. */
@Composable
private fun SessionScope(repo: Any, content: @Composable () -> Unit) {
  // The holder is made in the enclosing owner's store, outside the per-session one, so it can hand
  // out stores for whichever key comes next.
  val holder: SessionStores = viewModel()
  val store = holder.storeFor(repo)
  // The owner is remembered per store, so a new owner object is made only when the store changes,
  // not on every recomposition.
  val owner = androidx.compose.runtime.remember(store) {
    object : ViewModelStoreOwner {
      override val viewModelStore: ViewModelStore = store
    }
  }
  // Every viewModel() call inside content resolves against this session's store rather than the
  // outer owner.
  CompositionLocalProvider(LocalViewModelStoreOwner provides owner, content = content)
}

@Composable
internal fun EntryRoute(container: AppContainer) {
    // The factory runs only when the session store has no EntryViewModel yet, so container values
    // are captured once per signed-out session.
    val vm: EntryViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                // savedServer is read once at creation. Sign-in also saves the credentials, so a
                // paired or recovered phone stays signed in after a restart.
                EntryViewModel(
                    identity = container.identity,
                    device = container.device,
                    savedServer = container.prefs.serverAddress,
                    saveServer = { container.prefs.serverAddress = it },
                    allowHttp = container.allowHttp,
                    onSignedIn = { container.persist(it); container.signIn(it) },
                    clock = container.clock,
                    onCreated = container::persist,
                )
            }
        },
    )
    // Collecting with the lifecycle keeps entry state updates paused while the app is stopped.
    val ui by vm.ui.collectAsStateWithLifecycle()
    // onBack always returns to the Home step, whatever step is showing, and demo entry is handed
    // straight to the container.
    EntryScreen(
        ui = ui,
        cb = EntryCallbacks(
            onServer = vm::editServer,
            onSaveServer = { vm.commitServer() },
            onInvite = vm::editInvite,
            onCreate = vm::create,
            onPair = vm::startPair,
            onRecoverScreen = { vm.go(EntryStep.Recover) },
            onRecover = vm::recover,
            onCodesDone = vm::confirmCodes,
            onBack = { vm.go(EntryStep.Home) },
            onDemo = container::enterDemo,
        ),
    )
}

@Composable
internal fun MainRoute(
    container: AppContainer,
    repo: TodayRepository,
    server: String?,
    theme: ThemeChoice,
    palette: PaletteChoice,
    canvas: CanvasChoice,
) {
    // Each initializer lambda runs only when the session store lacks that ViewModel, so the repo
    // captured here stays the one this store is keyed on.
    val today: TodayViewModel = viewModel { todayViewModel(repo, container) }
    val more: MoreViewModel = viewModel { moreViewModel(repo, container) }
    val usage: UsageViewModel = viewModel { UsageViewModel(container.usage, container.usageUpload) }
    val edit: EditViewModel = viewModel { EditViewModel(repo) }
    val farm: FarmViewModel = viewModel { farmViewModel(repo, container) }
    val review: ReviewViewModel = viewModel { reviewViewModel(repo, container) }
    val items: ItemsViewModel = viewModel { ItemsViewModel(repo) }
    val repeats: RepeatsViewModel = viewModel { repeatsViewModel(repo, container) }
    val contact: ContactViewModel = viewModel { ContactViewModel(repo) }
    val context = LocalContext.current

    // The wide flag decides the back handling, whether a More action is offered and where toasts
    // sit.
    val wide = isWide()
    val status by repo.status.collectAsStateWithLifecycle()
    // Keyed on status, so forget runs once each time the repository reports SIGNED_OUT, not on
    // every recomposition.
    LaunchedEffect(status) { if (status == RepoStatus.SIGNED_OUT) container.forget() }
    // Plain remember: a sync toast is lost if the activity is recreated.
    var syncToast by remember { mutableStateOf<ToastMsg?>(null) }
    // The collector restarts only if the repo instance changes; each notice replaces the previous
    // sync toast with whatever noticeToast maps it to.
    LaunchedEffect(repo) {
        repo.notices.collect { notice ->
            syncToast = noticeToast(notice)
        }
    }
    // The unsynced count is only passed on to the More page state.
    val unsynced by repo.unsynced.collectAsStateWithLifecycle()
    val updateReady by container.updates.ready.collectAsStateWithLifecycle()
    // Each resume refreshes the today data and the usage figures.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        today.refresh()
        usage.reload()
    }
    // The first page follows the stored schedule mode: "grid" opens the timeline, and any other
    // value, unset included, opens the list schedule.
    var page by rememberSaveable {
        mutableStateOf(if (container.prefs.schedMode == "grid") Page.TIMELINE else Page.SCHEDULE)
    }
    // Landing on MORE or CONTACT reloads the contact state, which feeds both pages.
    LaunchedEffect(page) { if (page == Page.MORE || page == Page.CONTACT) contact.reload() }
    val contactUi by contact.ui.collectAsStateWithLifecycle()

    // Ids, flags and dates live in saveable state and survive recreation; the Task and Live values
    // below use plain remember and are dropped.
    var itemsFilter by rememberSaveable { mutableStateOf(ItemsFilter.OPEN) }
    var focusOpen by rememberSaveable { mutableStateOf(false) }
    var addOpen by rememberSaveable { mutableStateOf(false) }
    var addDate by rememberSaveable { mutableStateOf<String?>(null) }
    val moreSheetState = rememberSaveable { mutableStateOf<String?>(null) }
    var moreSheet by moreSheetState
    // Only the id survives recreation; after that the sheet relies on the edit ViewModel's detail,
    // since the snapshot starts out null again.
    var detailId by rememberSaveable { mutableStateOf<String?>(null) }
    var detailSnapshot by remember { mutableStateOf<Task?>(null) }
    var pomoTask by remember { mutableStateOf<Task?>(null) }
    val scanToastState = remember { mutableStateOf<ToastMsg?>(null) }
    var scanToast by scanToastState
    var fillDate by rememberSaveable { mutableStateOf<String?>(null) }
    // Minus one stands for the whole day rather than a single slot.
    var fillSlot by rememberSaveable { mutableIntStateOf(-1) }
    var ruleFocus by rememberSaveable { mutableStateOf<String?>(null) }
    // Null means no return page has been recorded for the repeats page.
    var repeatsFrom by rememberSaveable { mutableStateOf<Page?>(null) }

    // edit.open is called with every change of detailId, null included when the sheet closes.
    LaunchedEffect(detailId) { edit.open(detailId) }
    val promptLaunch by container.promptLaunch.collectAsStateWithLifecycle()
    var promptToast by remember { mutableStateOf<ToastMsg?>(null) }
    // a launch from a prompt notification is consumed once, then cleared
    LaunchedEffect(promptLaunch) {
        // The launch is read once into a local, so the checks below all see the same value even if
        // the state changes meanwhile.
        val launch = promptLaunch
        // Offline launches only show a toast and are consumed at once.
        if (launch == PromptLaunch.Offline) {
            promptToast = ToastMsg(R.string.prompt_offline)
            container.promptLaunch.value = null
        }
        if (launch is PromptLaunch.Review) {
            PromptNotifier.cancel(context, launch.id)
            // If the prompt action fails with a TodayException, weekStart is null and the review
            // opens with no week given.
            val weekStart = try {
                repo.actPrompt(launch.id, "open_review").weekStart
            } catch (e: TodayException) {
                null
            }
            review.openWeek(weekStart)
            // Review launches switch to the review page after the week is chosen.
            page = Page.REVIEW
            // Cleared last: clearing changes this effect's key, which cancels it.
            container.promptLaunch.value = null
        }
        if (launch is PromptLaunch.Gaps) {
            // Clearing first is fine here: the rest has no suspension point, so it runs to the end
            // before the cancellation can take effect.
            container.promptLaunch.value = null
            PromptNotifier.cancel(context, launch.id)
            farm.goToday()
            page = Page.FARM
            // fillDate holds today's date as its ISO string, which gapDay below compares against
            // the farm day's date string.
            fillDate = container.clock.today().toString()
            fillSlot = -1
        }
    }
    // Pick launches are not consumed by the effect; PromptPickRoute clears them itself when it
    // finishes.
    val pick = promptLaunch as? PromptLaunch.Pick

    // Contents are null when the scan is cancelled or reads nothing, which shows the scan-failed
    // toast.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { res ->
        if (res.contents != null) {
            onPairScanned(more, moreSheetState, scanToastState, res)
        } else {
            scanToast = ToastMsg(R.string.scan_failed)
        }
    }
    // The prompt text is read during composition because the launch callback below runs outside it
    // and cannot call stringResource.
    val scanPrompt = stringResource(R.string.scan_prompt)

    val todayUi by today.ui.collectAsStateWithLifecycle()
    val todayToast by today.toast.collectAsStateWithLifecycle()
    val moreToast by more.toast.collectAsStateWithLifecycle()
    val editToast by edit.toast.collectAsStateWithLifecycle()
    val reviewToast by review.toast.collectAsStateWithLifecycle()
    val farmToast by farm.toast.collectAsStateWithLifecycle()
    val repeatsToast by repeats.toast.collectAsStateWithLifecycle()
    val editFocus by edit.focus.collectAsStateWithLifecycle()
    val editDetail by edit.detail.collectAsStateWithLifecycle()
    val devices by more.devices.collectAsStateWithLifecycle()
    val devicesFailed by more.loadFailed.collectAsStateWithLifecycle()
    val pair by more.pair.collectAsStateWithLifecycle()
    // The snapshot lets the detail sheet draw at once, before the edit ViewModel has loaded its
    // own copy of the task.
    val openDetail: (Task) -> Unit = { t ->
        detailSnapshot = t
        detailId = t.id
    }
    val openPomo: (Task) -> Unit = { t -> pomoTask = t }
    // Opening a rule records the current page for the way back, focuses the rule, closes any open
    // detail and switches to Repeats.
    val openRule: (String) -> Unit = { ruleId ->
        repeatsFrom = page
        ruleFocus = ruleId
        detailSnapshot = null
        detailId = null
        page = Page.REPEATS
    }
    // Repeats state is collected only while that page is showing; everywhere else it is null,
    // which also keeps pending rules from opening below.
    val repeatsUi = if (page == Page.REPEATS) repeats.ui.collectAsStateWithLifecycle().value else null
    val pendingRule by repeats.pendingOpen.collectAsStateWithLifecycle()
    // leaving Repeats forgets the return page and the focused rule
    LaunchedEffect(page) {
        if (page != Page.REPEATS) {
            repeatsFrom = null
            ruleFocus = null
            repeats.clearPending()
        }
    }
    // Menus keep the Live or Task they were opened on; the lookups below swap in the current copy.
    var rowMenu by remember { mutableStateOf<Live?>(null) }
    var cardMenu by remember { mutableStateOf<Live?>(null) }
    var parkedMenu by remember { mutableStateOf<Task?>(null) }

    // The snapshot is the first task in the day's lists whose find matches the live item; if none
    // matches it is null and the sheet waits for the edit ViewModel.
    val openLive: (Live) -> Unit = { l ->
        detailSnapshot = (todayUi.day.tasks + todayUi.day.overdue).firstNotNullOfOrNull { it.find(l.taskId) }
        detailId = l.taskId
    }
    // Arguments are positional, so their order must match the LiveCallbacks constructor.
    val liveCb = LiveCallbacks(
        today::finish, today::complete, today::pause, today::resume, today::undo, today::front,
        { focusOpen = true }, openPomo, { rowMenu = it }, openLive, { cardMenu = it }, today::takeBreak,
    )
    // a menu closes when the item it was opened on is gone
    val menuLive = rowMenu?.let { m -> todayUi.background.firstOrNull { sameItem(it, m) } }
    // Keying on the boolean runs the effect only when the item appears or disappears, not on every
    // list update.
    LaunchedEffect(menuLive == null) { if (menuLive == null) rowMenu = null }
    val cardLive = cardMenu?.let { m -> todayUi.live?.takeIf { sameItem(it, m) } }
    LaunchedEffect(cardLive == null) { if (cardLive == null) cardMenu = null }
    val live = todayUi.live
    val startMenu by today.startMenu.collectAsStateWithLifecycle()
    val undoAsk by today.undoAsk.collectAsStateWithLifecycle()
    // The focus screen is closed once nothing is live, so it does not reopen when the next item
    // starts.
    LaunchedEffect(live == null) { if (live == null) focusOpen = false }
    val untimedAs by more.untimedAs.collectAsStateWithLifecycle()
    // The current time is read while MainRoute composes and goes only into the More page state.
    val nowMillis = rememberNowMillis(container)
    // With no update ready, the banner is null.
    val updateBanner = updateReady?.let { UpdateBanner(it.release.versionName, it.release.notes) }
    // Arguments are positional and must follow the MoreUi constructor's order.
    val moreUi = MoreUi(
        devices, devicesFailed, theme, server, pair, nowMillis, unsynced, updateBanner, container.allowHttp,
        PillSettings.available(), untimedAs, contactUi.status, palette, canvas,
    )
    val moreCb = MoreCallbacks(
        { usage.reload(); page = Page.USAGE },
        { page = Page.ITEMS },
        { page = Page.REPEATS },
        container::setTheme,
        container::setPalette,
        container::setCanvas,
        more::remove,
        more::lookup,
        { scanLauncher.launch(ScanOptions().setPrompt(scanPrompt)) },
        more::decide,
        more::closePair,
        more::signOut,
        { context.startActivity(Updates.installIntent(context)) },
        { PillSettings.open(context) },
        more::setUntimed,
        {
            // The contact flow is cancelled before switching pages, so the contact page opens
            // without a flow still running.
            contact.cancel()
            page = Page.CONTACT
        },
    )
    // An explicitly chosen sheet wins; otherwise a pairing in progress forces the Add sheet open,
    // for example when a pairing starts with no sheet showing.
    val sheet = MoreSheet.parse(moreSheet) ?: if (pair != null) MoreSheet.Add else null
    // The focus screen only counts as shown while something is live.
    val focusShown = focusOpen && live != null
    // The loaded detail is preferred, and either source is used only when its id equals detailId,
    // so a task left from an earlier open is never shown.
    val detailTask = editDetail?.takeIf { it.id == detailId } ?: detailSnapshot?.takeIf { it.id == detailId }
    // Farm state is collected only while a gap sheet has been asked for on the farm page.
    val gapFarm = if (page == Page.FARM && fillDate != null) farm.ui.collectAsStateWithLifecycle().value else null
    // The gap sheet needs loaded coverage for the exact requested day; a stat for another date, or
    // one with no coverage, gives null.
    val gapDay = gapFarm?.stat?.value?.takeIf { it.coverage != null && it.date.toString() == fillDate }
    // Leaving the farm page drops the gap request.
    LaunchedEffect(page) { if (page != Page.FARM) fillDate = null }
    // a reload that leaves no coverage for the day closes the gap sheet
    LaunchedEffect(gapFarm?.stat) {
        // With a loaded value, the sheet closes if coverage is missing; with no value, it closes
        // only when loading failed, so a load still running keeps it open.
        val stat = gapFarm?.stat ?: return@LaunchedEffect
        val value = stat.value
        if (fillDate != null && (if (value != null) value.coverage == null else stat.failed)) fillDate = null
    }
    // something is floating over the shell
    val modal = addOpen || focusShown || sheet != null || detailTask != null || pomoTask != null ||
        startMenu != null || undoAsk != null || menuLive != null || pick != null || gapDay != null ||
        cardLive != null || parkedMenu != null
    // Runs again when the pending rule, the loaded rules or the modal flag change, so a rule
    // requested before its list loads still opens.
    LaunchedEffect(pendingRule, repeatsUi?.state?.rules, modal) {
        val id = pendingRule ?: return@LaunchedEffect
        val rule = repeatsUi?.state?.rules?.firstOrNull { it.id == id } ?: return@LaunchedEffect
        // The pending request is cleared before the modal check, so a rule found while something
        // is floating is dropped, not opened later.
        repeats.clearPending()
        if (!modal) {
            ruleFocus = id
            openDetail(rule.toTask())
        }
    }
    // Back returns to the list schedule from the secondary pages; Items and Repeats are covered
    // here only in the wide layout.
    BackHandler(
        enabled = page == Page.TIMELINE || page == Page.FARM || page == Page.REVIEW || page == Page.MORE ||
            wide && (page == Page.ITEMS || page == Page.REPEATS),
    ) {
        // Leaving the timeline also puts the schedule back into list mode, keeping the mode in
        // step with the page.
        if (page == Page.TIMELINE) today.setMode(SchedMode.LIST)
        page = Page.SCHEDULE
    }
    // Wide layouts get no More action from the pages, since null is passed.
    val onMore: (() -> Unit)? = if (wide) null else { { page = Page.MORE } }
    // Row actions reuse the same detail and plan openers as the rest of the screen.
    val rowActions = RowActions(
        onSquare = today::tapSquare,
        onOpen = openDetail,
        onPlan = openPomo,
        onLongStart = today::longStart,
        onDelete = edit::delete,
        onComplete = today::completeTask,
    )
    // Arguments are positional, so their order must match the TodayCallbacks constructor.
    val todayCallbacks = TodayCallbacks(
        today::prev,
        today::next,
        today::goToday,
        today::tapSquare,
        today::moveAllToday,
        {
            // The unscheduled shortcut opens Items already filtered to unscheduled tasks.
            itemsFilter = ItemsFilter.UNSCHEDULED
            page = Page.ITEMS
        },
        today::setView,
        today::setGridView,
        { d: LocalDate ->
            today.openDay(d)
            // Picking a day loads it in the ViewModel, then shows it on the list schedule.
            page = Page.SCHEDULE
        },
        { d: LocalDate ->
            addDate = d.toString()
            // The tapped day is stored as an ISO string, so the add sheet opens on that date.
            addOpen = true
        },
        openDetail,
        openPomo,
        liveCb,
        today::longStart,
        today::startNext,
        today::longStartNext,
        edit::delete,
        today::completeTask,
        ParkedCallbacks(today::resumeParked, { parkedMenu = it }),
        today::acceptRestOffer,
        today::dismissRestOffer,
        today::toggleDone,
        today::scheduleTask,
        today::resizeTask,
        today::quickCreateAt,
    )
    // Idle time is shown only while the live item is paused and showsIdle agrees.
    val idleSince = todayUi.idleSince?.takeIf { live?.paused == true && showsIdle(todayUi) }
    // Shell arguments are positional: page, page change, add enabled while the add sheet is
    // closed, the add action, the semantics modifier, then layout and live state.
    MainShell(
        page,
        { next ->
            if (next == Page.SCHEDULE) {
                // Moving between the schedule pages through the shell keeps the ViewModel's mode
                // in step with the page.
                today.setMode(SchedMode.LIST)
            } else if (next == Page.TIMELINE) {
                today.setMode(SchedMode.GRID)
            }
            page = next
        },
        !addOpen,
        {
            // Opening add from the shell clears any date, so the date follows the current page.
            addDate = null
            addOpen = true
        },
        if (modal) Modifier.clearAndSetSemantics {} else Modifier,
        wide,
        live,
        idleSince,
    ) {
        // The pages get the ViewModels and state setters; sheets and menus are drawn after the
        // shell so they sit above it.
        MainPages(
            page = page,
            onPage = { page = it },
            wide = wide,
            todayUi = todayUi,
            todayCallbacks = todayCallbacks,
            rowActions = rowActions,
            onMore = onMore,
            farm = farm,
            fillDate = fillDate,
            onFill = { date, slot ->
                fillDate = date
                fillSlot = slot
            },
            review = review,
            items = items,
            itemsFilter = itemsFilter,
            onItemsFilter = { itemsFilter = it },
            repeats = repeats,
            repeatsUi = repeatsUi,
            ruleFocus = ruleFocus,
            repeatsFrom = repeatsFrom,
            usage = usage,
            contact = contact,
            contactUi = contactUi,
            moreUi = moreUi,
            moreCb = moreCb,
            onMoreSheet = { moreSheet = it },
            devices = devices,
            container = container,
            context = context,
            edit = edit,
            openDetail = openDetail,
            openPomo = openPomo,
        )
    }

    if (addOpen) {
        // "none" asks for no date; otherwise the date follows the page that opened the sheet
        val addOn = when {
            // For example, "none" gives no date, a string that fails to parse also gives none, the
            // schedule pages use the day being viewed, Items uses none, and other pages use today.
            addDate == "none" -> null
            addDate != null -> runCatching { LocalDate.parse(addDate) }.getOrNull()
            page == Page.SCHEDULE || page == Page.TIMELINE -> todayUi.day.date
            page != Page.ITEMS -> todayUi.today
            else -> null
        }
        // Adding goes through the today ViewModel; the close action also clears the requested date
        // so the next open starts without one.
        QuickAddSheet(
            addOn,
            todayUi.today,
            { title, date, time -> today.add(title, date, time) },
            {
                addOpen = false
                addDate = null
            },
        )
    }
    detailTask?.let { task ->
        DetailSheet(
            task,
            todayUi.today,
            editFocus,
            DetailCallbacks(
                edit::rename, edit::setDay, edit::setTime, edit::setRemind, edit::setRemindAt, edit::setNote,
                edit::setCategory, edit::setRepeat, edit::setPlan, edit::setDuration, edit::setRest,
                { t, step -> edit.addStep(t.id, step) },
                edit::delete, edit::setRuleRemind, edit::setRuleRemindAt,
                { r -> repeats.stop(r.id, r.title) },
                openRule,
            ),
            {
                // Both the id and the snapshot are cleared, so a later open cannot pick up this
                // task.
                detailId = null
                detailSnapshot = null
            },
            container.clock,
            edit.zone,
        )
    }
    // A task with no planned pomodoros is shown with zero.
    pomoTask?.let { task ->
        PomoSheet(task.title, task.pomodoros ?: 0, task.pomosDone, editFocus, { n -> edit.setPlan(task, n) }, { pomoTask = null })
    }
    // Closing also ends the pairing, since a pairing still in progress would make the sheet
    // resolve to Add again.
    MoreSheets(sheet, moreUi, moreCb, {
        moreSheet = null
        more.closePair()
    })
    if (pick != null) {
        // The route reports through the prompt toast and clears the launch when it finishes.
        PromptPickRoute(pick, repo, container.clock, { promptToast = it }, { container.promptLaunch.value = null })
    }
    if (gapFarm != null && gapDay != null) {
        // The current minute of the day is taken in the system zone; 14:35, for example, gives
        // 875.
        val time = Instant.ofEpochMilli(container.clock.now()).atZone(ZoneId.systemDefault()).toLocalTime()
        val nowMinute = time.hour * 60 + time.minute
        // a negative slot means the whole day
        val slot = fillSlot.takeIf { it >= 0 }
        val gaps = gapsFor(gapDay, slot, gapFarm.today, nowMinute)
        // Read during composition because the fill-all callback runs outside it.
        val restLabel = stringResource(R.string.gap_rest)
        GapSheet(
            gapDay,
            gaps,
            farm.marks,
            { g -> farm.label(gapDay, g) },
            GapCallbacks(
                { g, fill, note -> farm.fill(gapDay, g, fill, note) },
                { g -> farm.openPick(gapDay, g) },
                { g -> farm.clearMark(gapDay, g) },
                { farm.fillAll(gapDay, gaps, restLabel) },
            ),
            {
                // Closing ends any open picker as well as the gap request.
                farm.closePick()
                fillDate = null
            },
            wholeFor(gapDay, slot, gaps.singleOrNull(), gapFarm.today, nowMinute),
        )
        // The picker is drawn above the gap sheet while the farm ViewModel has a gap being picked.
        farm.picking?.let { picking ->
            GapPickSheet(
                picking,
                farm.pickRows,
                { id -> farm.pickTask(gapDay, picking, id) },
                { row -> farm.pickRow(gapDay, picking, row) },
                farm::closePick,
            )
        }
    }
    if (focusShown) {
        // focusShown is true only when live is not null, so the non-null assertion cannot fail
        // here.
        FocusScreen(live!!, liveCb, { focusOpen = false }, todayUi.background.size)
    }
    // The menu offers both start choices and closes through the ViewModel.
    startMenu?.let { choice ->
        StartMenu(
            choice.title,
            choice.frontTitle,
            { today.chooseStart(choice, false) },
            { today.chooseStart(choice, true) },
            today::closeStartMenu,
        )
    }
    if (menuLive != null) {
        BackgroundMenu(menuLive, liveCb, { rowMenu = null })
    }
    // Rest timers get an empty title; other cards use the matching task's title, falling back to
    // the title carried by the live item.
    cardLive?.let { l ->
        val title = if (!l.isRestTimer) {
            (todayUi.day.tasks + todayUi.day.overdue).firstNotNullOfOrNull { it.find(l.taskId) }?.title ?: l.title
        } else {
            ""
        }
        CardMenu(l, title, { today.takeBreak(l) }, { cardMenu = null })
    }
    parkedMenu?.let { task ->
        ParkedMenu(
            task,
            todayUi.live,
            { today.resumeParked(task) },
            { today.resumeAlongside(task) },
            { openDetail(task) },
            { today.completeTask(task) },
            { edit.delete(task) },
            { parkedMenu = null },
        )
    }
    // Confirming or keeping the undo both go back to the ViewModel, which clears the request.
    undoAsk?.let { ask ->
        UndoConfirm(ask.minutes, today::confirmUndo, today::keepUndo)
    }
    // the first pending toast wins
    val toast = todayToast ?: editToast ?: moreToast ?: reviewToast ?: farmToast ?: repeatsToast ?: scanToast
        ?: syncToast ?: promptToast
    // Over a modal the toast sits 8dp under the status bar; otherwise it sits above the navigation
    // bar, 16dp up in wide layouts and 76dp up in narrow ones.
    Box(
        Modifier.fillMaxSize().then(
            if (modal) {
                Modifier.statusBarsPadding().padding(top = 8.dp)
            } else if (wide) {
                Modifier.navigationBarsPadding().padding(bottom = 16.dp)
            } else {
                Modifier.navigationBarsPadding().padding(bottom = 76.dp)
            },
        ),
        contentAlignment = if (modal) Alignment.TopCenter else Alignment.BottomCenter,
    ) {
        // Dismissing clears every source, not just the toast shown, so one dismissal can clear
        // several pending ones.
        ToastHost(
            toast,
            {
                today.dismissToast()
                edit.dismissToast()
                more.dismissToast()
                review.dismissToast()
                farm.dismissToast()
                repeats.dismissToast()
                scanToast = null
                syncToast = null
                promptToast = null
            },
            Modifier.widthIn(max = SheetMaxWidth),
        )
    }
}

// Schedule mode and views are stored in the prefs as lower-case names.
private fun todayViewModel(repository: TodayRepository, container: AppContainer): TodayViewModel =
    TodayViewModel(
        repository, container.clock, container.prefs.doneOpen,
        { container.prefs.doneOpen = it },
        if (container.prefs.schedMode == "grid") SchedMode.GRID else SchedMode.LIST,
        when (container.prefs.listView) { "week" -> SchedView.WEEK; "month" -> SchedView.MONTH; else -> SchedView.DAY },
        when (container.prefs.gridView) { "day" -> GridView.DAY; "week" -> GridView.WEEK; else -> GridView.THREE },
        { container.prefs.schedMode = if (it == SchedMode.GRID) "grid" else "list" },
        { container.prefs.listView = it.name.lowercase(Locale.ROOT) },
        { container.prefs.gridView = it.name.lowercase(Locale.ROOT) },
    )
/**
 * container.forget is handed to the More ViewModel as its forget callback.
 */
private fun moreViewModel(repository: TodayRepository, container: AppContainer): MoreViewModel =
    MoreViewModel(repository, container::forget)
private fun farmViewModel(repository: TodayRepository, container: AppContainer): FarmViewModel =
    FarmViewModel(repository, container.clock)
private fun reviewViewModel(repository: TodayRepository, container: AppContainer): ReviewViewModel =
    ReviewViewModel(repository, container.clock)
private fun repeatsViewModel(repository: TodayRepository, container: AppContainer): RepeatsViewModel =
    RepeatsViewModel(repository, container.clock)
// A scanned pairing code opens the add sheet and looks the device up; anything else shows a toast.
private fun onPairScanned(model: MoreViewModel, sheet: MutableState<String?>, toast: MutableState<ToastMsg?>, result: ScanIntentResult) {
    // Null contents are ignored here, because the launcher callback already shows the failure
    // toast for them.
    val contents = result.contents ?: return
    // Text that PairCode.parse cannot read shows the bad-scan toast instead.
    val code = PairCode.parse(contents)
    if (code != null) {
        // Storing the Add key makes MoreSheet.parse select the Add sheet on the next composition.
        sheet.value = MoreSheet.Add.key()
        model.lookup(code)
    } else {
        toast.value = ToastMsg(R.string.scan_bad)
    }
}
// Remembers the page to return to unless already on the repeats page.
private fun openRepeat(page: MutableState<Page>, backPage: MutableState<Page>, repeatId: MutableState<String?>,
    editTask: MutableState<Task?>, focusId: MutableState<String?>, id: String) {
    // Opening a rule from Repeats keeps the earlier return page instead of pointing back at
    // Repeats.
    if (page.value != Page.REPEATS) backPage.value = page.value
    page.value = Page.REPEATS
    repeatId.value = id
    // The edited task is cleared while the rule id is focused.
    editTask.value = null
    focusId.value = id
}
private fun openUsage(model: UsageViewModel, page: MutableState<Page>) {
    // The page switches before the usage reload starts.
    page.value = Page.USAGE
    model.reload()
}
private fun launchPairScan(launcher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>, prompt: String) {
    // The scan runs without a beep, with orientation unlocked, and reads only QR codes.
    launcher.launch(ScanOptions().setPrompt(prompt).setBeepEnabled(false).setOrientationLocked(false)
        .setDesiredBarcodeFormats("QR_CODE"))
}
// Leaving the timeline switches the schedule back to the list mode.
private fun openSchedule(model: TodayViewModel, page: MutableState<Page>) {
    if (page.value == Page.TIMELINE) model.setMode(SchedMode.LIST)
    page.value = Page.SCHEDULE
}
private fun closePair(model: MoreViewModel, sheet: MutableState<String?>) {
    // The sheet key is cleared before the pairing is closed.
    sheet.value = null
    model.closePair()
}
/**
 * The key comes from the farm ViewModel, built from the day's date and the gap.
 */
private fun farmKey(model: FarmViewModel, day: FarmDay, gap: Gap): String = model.keyOf(day.date, gap)
private fun farmFill(model: FarmViewModel, day: FarmDay, gap: Gap, what: Fill, label: String) { model.fill(day, gap, what, label) }
private fun farmPick(model: FarmViewModel, day: FarmDay, gap: Gap) { model.openPick(day, gap) }
private fun farmClosePick(model: FarmViewModel, pickKey: MutableState<String?>) {
    // The stored pick key is cleared first, then the ViewModel's picker.
    pickKey.value = null
    model.closePick()
}
private fun farmFillSaid(model: FarmViewModel, day: FarmDay, gap: Gap, text: String) {
    // Typed text serves as both the fill and its label, and the picker closes after the fill.
    model.fill(day, gap, Fill.Said(text), text)
    model.closePick()
}
private fun farmFillTask(model: FarmViewModel, day: FarmDay, gap: Gap, row: PickRow) {
    // The row's title is used as the label, and the picker closes after the fill.
    model.fill(day, gap, Fill.OnTask(row.id, row.title), row.title)
    model.closePick()
}
/**
 * The clock is read each time this is composed; nothing is remembered, so the value changes only
 * when MainRoute recomposes.
 */
@Composable
private fun rememberNowMillis(container: AppContainer): Long = container.clock.now()
