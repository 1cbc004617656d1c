package live.today.app.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import live.today.app.AppContainer
import live.today.app.data.Device
import live.today.app.data.Stat
import live.today.app.data.Task
import live.today.app.data.WeekReview
import live.today.app.ui.contact.ContactCallbacks
import live.today.app.ui.contact.ContactScreen
import live.today.app.ui.contact.ContactUi
import live.today.app.ui.contact.ContactViewModel
import live.today.app.ui.detail.EditViewModel
import live.today.app.ui.farm.FarmScreen
import live.today.app.ui.farm.FarmUi
import live.today.app.ui.farm.FarmViewModel
import live.today.app.ui.farm.FillAsk
import live.today.app.ui.items.ItemsFilter
import live.today.app.ui.items.ItemsScreen
import live.today.app.ui.items.ItemsUi
import live.today.app.ui.items.ItemsViewModel
import live.today.app.ui.more.MoreCallbacks
import live.today.app.ui.more.MoreScreen
import live.today.app.ui.more.MoreUi
import live.today.app.ui.repeats.RepeatsCallbacks
import live.today.app.ui.repeats.RepeatsScreen
import live.today.app.ui.repeats.RepeatsUi
import live.today.app.ui.repeats.RepeatsViewModel
import live.today.app.ui.review.ReviewScreen
import live.today.app.ui.review.ReviewViewModel
import live.today.app.ui.today.RowActions
import live.today.app.ui.today.TodayCallbacks
import live.today.app.ui.today.TodayScreen
import live.today.app.ui.today.TodayUi
import live.today.app.ui.usage.UsageScreen
import live.today.app.ui.usage.UsageUi
import live.today.app.ui.usage.UsageViewModel

// Body of the main route: shows the screen for the current page.
internal class MainRouteBody(
    private val todayCallbacks: TodayCallbacks,
    private val wide: Boolean,
    private val farm: FarmViewModel,
    private val fillDateState: MutableState<String>,
    private val fillSlotState: MutableIntState,
    private val review: ReviewViewModel,
    private val items: ItemsViewModel,
    private val itemsFilterState: MutableState<ItemsFilter>,
    private val rowActions: RowActions,
    private val backToMore: () -> Unit,
    private val repeatsUi: RepeatsUi?,
    private val usage: UsageViewModel,
    private val pageState: MutableState<Page>,
    private val context: Context,
    private val contact: ContactViewModel,
    private val moreUi: MoreUi,
    private val moreCb: MoreCallbacks,
    private val sheetKeyState: MutableState<String?>,
    private val todayUiState: State<TodayUi>,
    private val container: AppContainer,
    private val devicesState: State<List<Device>>,
    private val repeats: RepeatsViewModel,
    private val openDetail: (Task) -> Unit,
    private val openPicker: (Task) -> Unit,
    private val edit: EditViewModel,
    private val ruleFocusState: MutableState<String?>,
    private val repeatsFromState: MutableState<Page?>,
    private val contactUiState: State<ContactUi>,
) {
    private fun navigateFromRepeats(page: Page, state: MutableState<Page>) {
        state.value = page
    }

    private fun unwrapFarm(state: State<FarmUi>): FarmUi = state.value

    private fun unwrapReview(state: State<Stat<WeekReview>>): Stat<WeekReview> = state.value

    private fun unwrapItems(state: State<ItemsUi>): ItemsUi = state.value

    private fun unwrapUsage(state: State<UsageUi>): UsageUi = state.value

    @Composable
    operator fun invoke() {
        // Each branch reads its state through `.value` during composition, so a change to that
        // state recomposes only the current page.
        when (pageState.value) {
            // Schedule and Timeline share one screen and one state. Only `wide` is passed
            // alongside them.
            Page.SCHEDULE, Page.TIMELINE ->
                TodayScreen(todayUiState.value, todayCallbacks, wide = wide)
            Page.FARM -> {
                // Collection pauses while the lifecycle is below STARTED, so the farm flow is not
                // read in the background.
                val ui = unwrapFarm(farm.ui.collectAsStateWithLifecycle())
                // The clock is read again whenever the farm state changes.
                val now = remember(ui) { container.clock.now() }
                // The date is stored as its string form. A missing slot is stored as -1, since
                // MutableIntState cannot hold null.
                FarmScreen(ui, farm::weather, farm::lookout, farm::mode, farm::streams, now,
                    onFillSlot = { ask: FillAsk ->
                        fillDateState.value = ask.date.toString()
                        fillSlotState.intValue = ask.slot ?: -1
                    })
            }
            Page.REVIEW -> {
                // The review model is rebuilt from both the collected stat and the current device
                // list, so a change to either one recomposes this page.
                val ui = review.uiOf(unwrapReview(review.stat.collectAsStateWithLifecycle()), devicesState.value)
                ReviewScreen(ui, review::devices, review::period,
                    onWeeks = review::weeks)
            }
            Page.ITEMS -> {
                val ui = unwrapItems(items.ui.collectAsStateWithLifecycle())
                val filter = itemsFilterState.value
                // The filter lives in hoisted state, so it survives leaving and re-entering Items.
                ItemsScreen(ui, filter, { itemsFilterState.value = it }, rowActions, backToMore)
            }
            Page.REPEATS -> {
                val ui = repeatsUi
                // While `repeatsUi` is null, the REPEATS page renders nothing rather than an empty
                // screen.
                if (ui != null) {
                    val from = repeatsFromState.value
                    // Back returns to the page recorded in `repeatsFromState` only on narrow
                    // layouts. The focus rule id is cleared through onRuleFocusClear, so it is
                    // applied once and not on later visits.
                    RepeatsScreen(
                        ui, RepeatsCallbacks(
                            toggle = { rule, paused -> repeats.setRulePaused(rule, paused) },
                            stop = { repeats.stop(it) },
                            preview = { repeats.previewSchedule(it) },
                            runNow = openDetail,
                            setAssignee = openPicker,
                            onRuleDraft = { edit.loadDraft(it) },
                        ),
                        onBack = if (from != null && !wide) {
                            { navigateFromRepeats(from, pageState) }
                        } else {
                            // Wide layouts, and entries with no recorded origin, fall back to
                            // More.
                            backToMore
                        },
                        initialFocusRuleId = ruleFocusState.value,
                        onRuleFocusClear = { ruleFocusState.value = null },
                    )
                }
            }
            Page.USAGE -> {
                val ui = unwrapUsage(usage.ui.collectAsStateWithLifecycle())
                // `context` is a plain Context and may not be an Activity. Starting an activity
                // from a non-Activity context without FLAG_ACTIVITY_NEW_TASK throws, so the flag
                // has to stay.
                UsageScreen(ui, onMore = { pageState.value = Page.MORE }, onOpenUsageSettings = {
                    context.startActivity(
                        Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }, alerts = usage::alerts, people = usage::people)
            }
            Page.CONTACT -> {
                val ui = contactUiState.value
                ContactScreen(
                    ui,
                    ContactCallbacks(
                        signIn = { contact.signIn(it) },
                        signUp = { contact.signUp(it) },
                        signOut = { contact.signOut() },
                        clearError = { contact.clearError() },
                        showPlans = { contact.showPlans() },
                        selectPlan = { contact.selectPlan(it) },
                    ),
                    onMore = { pageState.value = Page.MORE }
                )
            }
            Page.MORE -> {
                val ui = moreUi
                // The sheet is opened by storing its key. The alerts strip is shown only when the
                // layout is not wide.
                MoreScreen(ui, moreCb, onSheet = { sheetKeyState.value = it.key() }, alertsStrip = !wide)
            }
        }
    }
}
