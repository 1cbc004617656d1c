package live.today.app.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import java.util.Locale
import live.today.app.AppContainer
import live.today.app.R
import live.today.app.data.FarmDay
import live.today.app.data.Gap
import live.today.app.data.Task
import live.today.app.data.TodayRepository
import live.today.app.pairing.PairCode
import live.today.app.ui.farm.FarmViewModel
import live.today.app.ui.farm.Fill
import live.today.app.ui.more.MoreSheet
import live.today.app.ui.more.MoreViewModel
import live.today.app.ui.prompts.PickRow
import live.today.app.ui.repeats.RepeatsViewModel
import live.today.app.ui.review.ReviewViewModel
import live.today.app.ui.today.GridView
import live.today.app.ui.today.SchedMode
import live.today.app.ui.today.SchedView
import live.today.app.ui.today.TodayViewModel
import live.today.app.ui.usage.UsageViewModel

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
private fun moreViewModel(repository: TodayRepository, container: AppContainer): MoreViewModel =
    MoreViewModel(repository, container::restartSync)
private fun farmViewModel(repository: TodayRepository, container: AppContainer): FarmViewModel =
    FarmViewModel(repository, container.clock)
private fun reviewViewModel(repository: TodayRepository, container: AppContainer): ReviewViewModel =
    ReviewViewModel(repository, container.clock)
private fun repeatsViewModel(repository: TodayRepository, container: AppContainer): RepeatsViewModel =
    RepeatsViewModel(repository, container.clock)
// A scanned pairing code opens the add sheet and looks the device up; anything else shows a toast.
private fun onPairScanned(model: MoreViewModel, sheet: MutableState<String?>, toast: MutableState<ToastMsg?>, result: ScanIntentResult) {
    // A cancelled or empty scan has null contents. It returns quietly, with no sheet and no toast.
    val contents = result.contents ?: return
    val code = PairCode.parse(contents)
    if (code != null) {
        sheet.value = MoreSheet.Add.key()
        model.lookup(code)
    } else {
        toast.value = ToastMsg(R.string.scan_bad)
    }
}
// Remembers the page to return to unless already on the repeats page.
private fun openRepeat(page: MutableState<Page>, backPage: MutableState<Page>, repeatId: MutableState<String?>,
    editTask: MutableState<Task?>, focusId: MutableState<String?>, id: String) {
    // Opening one repeat from another keeps the earlier return page, so back never lands on
    // repeats itself.
    if (page.value != Page.REPEATS) backPage.value = page.value
    page.value = Page.REPEATS
    repeatId.value = id
    // Opening a repeat drops any task that was being edited.
    editTask.value = null
    focusId.value = id
}
private fun openUsage(model: UsageViewModel, page: MutableState<Page>) {
    // The usage data reloads each time the page opens.
    page.value = Page.USAGE
    model.reload()
}
private fun launchPairScan(launcher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>, prompt: String) {
    // Only QR codes are decoded. The scanner stays silent and can rotate with the device.
    launcher.launch(ScanOptions().setPrompt(prompt).setBeepEnabled(false).setOrientationLocked(false)
        .setDesiredBarcodeFormats("QR_CODE"))
}
// Leaving the timeline switches the schedule back to the list mode.
private fun openSchedule(model: TodayViewModel, page: MutableState<Page>) {
    if (page.value == Page.TIMELINE) model.setMode(SchedMode.LIST)
    page.value = Page.SCHEDULE
}
private fun closePair(model: MoreViewModel, sheet: MutableState<String?>) {
    // The sheet is hidden before the model's pair state is closed.
    sheet.value = null
    model.closePair()
}
private fun farmKey(model: FarmViewModel, day: FarmDay, gap: Gap): String = model.keyOf(day.date, gap)
private fun farmFill(model: FarmViewModel, day: FarmDay, gap: Gap, what: Fill, label: String) { model.fill(day.date, gap, what, label) }
private fun farmPick(model: FarmViewModel, day: FarmDay, gap: Gap) { model.pick(day.date, gap) }
private fun farmSkip(model: FarmViewModel, day: FarmDay, gap: Gap) { model.skip(day.date, gap) }
private fun farmRestTheRest(model: FarmViewModel, day: FarmDay, gaps: List<Gap>, label: String?) { model.restTheRest(day.date, gaps, label) }
private fun farmClosePick(model: FarmViewModel, pickKey: MutableState<String?>) {
    pickKey.value = null
    model.closePick()
}
private fun farmFillSaid(model: FarmViewModel, day: FarmDay, gap: Gap, text: String) {
    // The spoken text serves as both the fill and its label. The picker closes once the fill is
    // recorded.
    model.fill(day.date, gap, Fill.Said(text), text)
    model.closePick()
}
private fun farmFillTask(model: FarmViewModel, day: FarmDay, gap: Gap, row: PickRow) {
    // The row's title is stored in the fill and also used as its label.
    model.fill(day.date, gap, Fill.OnTask(row.id, row.title), row.title)
    model.closePick()
}
@Composable
private fun rememberNowMillis(container: AppContainer): Long = remember { container.clock.now() }
