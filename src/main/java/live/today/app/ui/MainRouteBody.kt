/*
 * Picks the one screen composable that matches the current Page and wires it to the view models,
 * UI state and callbacks supplied by the caller. Today, repeats, contact and more get their UI
 * state already built by the caller. Farm, review, items and usage collect a flow from their own
 * view model here, with lifecycle awareness, so collection pauses while the lifecycle is below
 * started. Page changes never happen here. They go out through onPage, and fills and sheets go out
 * through onFill and onMoreSheet.
 */
package live.today.app.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import live.today.app.AppContainer
import live.today.app.data.Device
import live.today.app.data.Task
import live.today.app.ui.contact.ContactCallbacks
import live.today.app.ui.contact.ContactScreen
import live.today.app.ui.contact.ContactUi
import live.today.app.ui.contact.ContactViewModel
import live.today.app.ui.detail.EditViewModel
import live.today.app.ui.farm.FarmScreen
import live.today.app.ui.farm.FarmViewModel
import live.today.app.ui.farm.FillAsk
import live.today.app.ui.items.ItemsFilter
import live.today.app.ui.items.ItemsScreen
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
import live.today.app.ui.usage.UsageViewModel

// Body of the main route: shows the screen for the current page.
@Composable
internal fun MainPages(
    page: Page,
    onPage: (Page) -> Unit,
    wide: Boolean,
    todayUi: TodayUi,
    todayCallbacks: TodayCallbacks,
    rowActions: RowActions,
    onMore: (() -> Unit)?,
    farm: FarmViewModel,
    fillDate: String?,
    onFill: (String, Int) -> Unit,
    review: ReviewViewModel,
    items: ItemsViewModel,
    itemsFilter: ItemsFilter,
    onItemsFilter: (ItemsFilter) -> Unit,
    repeats: RepeatsViewModel,
    repeatsUi: RepeatsUi?,
    ruleFocus: String?,
    repeatsFrom: Page?,
    usage: UsageViewModel,
    contact: ContactViewModel,
    contactUi: ContactUi,
    moreUi: MoreUi,
    moreCb: MoreCallbacks,
    onMoreSheet: (String) -> Unit,
    devices: List<Device>?,
    container: AppContainer,
    context: Context,
    edit: EditViewModel,
    openDetail: (Task) -> Unit,
    openPomo: (Task) -> Unit,
) {
        // Each branch collects its own state, so a change to that state recomposes only the
        // current page.
        when (page) {
            // Schedule and Timeline share one screen and one state.
            Page.SCHEDULE, Page.TIMELINE ->
                TodayScreen(todayUi, todayCallbacks)
            Page.FARM -> {
                // The farm flow is collected only while this branch is composed, so switching to
                // another page drops the collector.
                val ui by farm.ui.collectAsStateWithLifecycle()
                // The clock is read again whenever the farm state changes.
                val now = remember(ui) { container.clock.now() }
                // The date is passed as its string form. A missing slot is passed as -1, the
                // whole day.
                FarmScreen(ui, farm::prev, farm::next, farm::goToday, farm::sortByTime, now,
                    onFillSlot = { ask: FillAsk ->
                        onFill(ask.date.toString(), ask.slot ?: -1)
                    })
            }
            Page.REVIEW -> {
                // Only the raw stat is collected here. The screen's UI is derived from it on the
                // next line.
                val stat by review.stat.collectAsStateWithLifecycle()
                // uiOf is called directly rather than inside remember, so it runs again on every
                // recomposition of this branch. That includes a change to devices alone, which may
                // be null and is passed through unchanged.
                val ui = review.uiOf(stat, devices)
                ReviewScreen(ui, review::edit, review::save,
                    onWeek = review::step)
            }
            Page.ITEMS -> {
                val ui by items.ui.collectAsStateWithLifecycle()
                // The filter is held by the caller rather than by the items view model. A new
                // filter only takes effect once the caller passes it back in through itemsFilter.
                ItemsScreen(ui, itemsFilter, onItemsFilter, rowActions, onMore)
            }
            Page.REPEATS -> {
                val ui = repeatsUi
                // While repeatsUi is null this page draws nothing at all, not even a placeholder.
                if (ui != null) {
                    val from = repeatsFrom
                    // Back returns to the page recorded in `repeatsFrom` only on narrow layouts.
                    RepeatsScreen(
                        ui, RepeatsCallbacks(
                            onToggle = repeats::toggleDay,
                            onStop = repeats::stop,
                            onAdd = { addRepeat(repeats, it) },
                            onOpen = openDetail,
                            onPlan = openPomo,
                            onDeleteStep = edit::delete,
                        ),
                        onBack = if (from != null && !wide) {
                            { onPage(from) }
                        } else {
                            // On wide layouts, or when no origin page is recorded, back falls
                            // through to onMore, which may itself be null. For example, from =
                            // ITEMS with wide false gives onPage(ITEMS), but the same origin with
                            // wide true gives onMore.
                            onMore
                        },
                        focusRuleId = ruleFocus,
                    )
                }
            }
            Page.USAGE -> {
                val ui by usage.ui.collectAsStateWithLifecycle()
                // FLAG_ACTIVITY_NEW_TASK is added because the Context passed in need not be an
                // Activity, and starting an activity from a non-Activity context requires that
                // flag. Back from this page always goes to MORE, whatever the layout width.
                UsageScreen(ui, onMore = { onPage(Page.MORE) }, onOpenUsageSettings = {
                    context.startActivity(
                        Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }, onUpload = usage::setUpload, onBatterySettings = usage::openBatterySettings)
            }
            Page.CONTACT -> {
                val ui = contactUi
                // A fresh ContactCallbacks is built each time this branch recomposes. Each entry
                // is a bound reference to the contact view model, and back always leads to MORE.
                ContactScreen(
                    ui,
                    ContactCallbacks(
                        onBind = contact::bind,
                        onText = contact::text,
                        onSend = contact::send,
                        onVerify = contact::verify,
                        onCancel = contact::cancel,
                        onRemove = contact::remove,
                    ),
                    onBack = { onPage(Page.MORE) }
                )
            }
            Page.MORE -> {
                // The more screen's state and callbacks both come prepared from the caller. Only
                // the sheet callback is adapted here, from the sheet object to its key.
                val ui = moreUi
                // The sheet is opened by storing its key.
                MoreScreen(ui, moreCb, onSheet = { onMoreSheet(it.key()) })
            }
        }
}
