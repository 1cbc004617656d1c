package live.today.app.ui.today

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import live.today.app.data.Live
import live.today.app.data.NextStep
import live.today.app.data.Task
import live.today.app.ui.components.TodayIcon

// Readers of the boolean states the card's pieces observe.
private fun undoIconLambda13(atBreakpoint: State<Boolean>): Boolean {
    // Reading value here records the read in whichever scope invokes this reader, so that scope is
    // invalidated when the state changes.
    return atBreakpoint.value
}

private fun undoIconLambda14(atBreakpoint: State<Boolean>): Boolean {
    return atBreakpoint.value
}

private fun runningCardLambda28(titleRect: MutableState<Rect?>, it: Rect?) {
    // Stores the reported rect as is, so a null argument clears the stored title rect instead of
    // keeping the previous one.
    titleRect.value = it
}

private fun backgroundRowLambda62(cascadeKey: State<Boolean>): Boolean {
    return cascadeKey.value
}

private fun parkedRowLambda66(cascadeKey: State<Boolean>): Boolean {
    return cascadeKey.value
}

// Restart helpers: each re-invokes its composable with the same arguments.
@Composable
private fun backgroundFoldLambda84(origins: List<String>, opensBehindLeft: Boolean, onOpen: () -> Unit, exits: Boolean) {
    BackgroundFold(origins, opensBehindLeft, onOpen, exits)
}

@Composable
private fun expandButtonLambda20(onClick: () -> Unit) {
    ExpandButton(onClick)
}

@Composable
private fun crumbThenTitleLambda60(crumb: @Composable () -> Unit, titleRow: @Composable () -> Unit, modifier: Modifier) {
    CrumbThenTitle(crumb, titleRow, modifier)
}

@Composable
private fun idleCardLambda76(value: Long, modifier: Modifier) {
    IdleCard(value, modifier)
}

@Composable
private fun restOfferLineLambda80(index: Int, onAccept: () -> Unit, onDecline: () -> Unit, modifier: Modifier) {
    RestOfferLine(index, onAccept, onDecline, modifier)
}

@Composable
private fun backgroundMenuLambda110(live: Live, callbacks: LiveCallbacks, onClose: () -> Unit) {
    BackgroundMenu(live, callbacks, onClose)
}

@Composable
private fun backgroundRowLambda64(live: Live, callbacks: LiveCallbacks, modifier: Modifier, flip: Boolean, onRect: (Rect) -> Unit) {
    BackgroundRow(live, callbacks, modifier, flip, onRect)
}

@Composable
private fun backgroundRowsLambda105(liveAbove: List<Live>, callbacks: LiveCallbacks, cardShut: Boolean, dragOffset: (Rect?) -> Unit, swipeMod: Modifier, isThisRemoved: Boolean, cardPalette: TitleRects, parkedAbove: List<Task>, parkedCallbacks: ParkedCallbacks) {
    // Forwarded by position; cardShut and isThisRemoved are both Boolean, so reordering one
    // without the other would compile and swap their meanings.
    BackgroundRows(liveAbove, callbacks, cardShut, dragOffset, swipeMod, isThisRemoved, cardPalette, parkedAbove, parkedCallbacks)
}

@Composable
private fun cardMenuLambda71(live: Live, title: String, onBreak: () -> Unit, onClose: () -> Unit) {
    CardMenu(live, title, onBreak, onClose)
}

@Composable
private fun cardMenuLambda72(live: Live, title: String, onBreak: () -> Unit, onClose: () -> Unit) {
    CardMenu(live, title, onBreak, onClose)
}

@Composable
private fun menuItemLambda108(icon: TodayIcon, label: String, onClick: () -> Unit, hint: String) {
    MenuItem(icon, label, onClick, hint)
}

@Composable
private fun nextHintLambda112(step: NextStep, onClick: () -> Unit, onDismiss: () -> Unit, modifier: Modifier) {
    NextHint(step, onClick, onDismiss, modifier)
}

@Composable
private fun parkedRowLambda68(onOpenDetail: Task, journal: ParkedCallbacks, accentMod: Modifier, exits: Boolean) {
    // Only position and type bind these to ParkedRow's parameters; the names here play no part in
    // the call.
    ParkedRow(onOpenDetail, journal, accentMod, exits)
}

@Composable
private fun parkedMenuLambda70(task: Task, detail: Live, sink: () -> Unit, clone: () -> Unit, delegate: () -> Unit, breakdown: () -> Unit, notify: () -> Unit, openDetail: () -> Unit) {
    // Six () -> Unit callbacks sit side by side, so swapping any two in the forwarded order still
    // compiles but wires the wrong action.
    ParkedMenu(task, detail, sink, clone, delegate, breakdown, notify, openDetail)
}

@Composable
private fun startMenuLambda113(goal: String, mention: String, swap: () -> Unit, delegate: () -> Unit, kill: () -> Unit) {
    // goal and mention are both String, as are the three trailing callbacks' types, so their order
    // must match StartMenu exactly.
    StartMenu(goal, mention, swap, delegate, kill)
}

@Composable
private fun undoConfirmLambda114(cascadeKey: Int, onMove: () -> Unit, dismiss: () -> Unit) {
    UndoConfirm(cascadeKey, onMove, dismiss)
}

@Composable
private fun undoIconLambda18(onClick: () -> Unit, tint: Modifier) {
    UndoIcon(onClick, tint)
}

@Composable
private fun runningCardLambda54(live: Live, task: Task, callbacks: LiveCallbacks, modifier: Modifier, fly: TitleFly) {
    RunningCard(live, task, callbacks, modifier, fly)
}

@Composable
private fun focusScreenLambda132(live: Live, callbacks: LiveCallbacks, onClose: () -> Unit, index: Int) {
    FocusScreen(live, callbacks, onClose, index)
}
