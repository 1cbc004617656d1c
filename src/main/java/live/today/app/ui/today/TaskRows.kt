/*
 * Renders the today list's tasks as an indented tree of rows. TaskBlock draws a top-level task
 * and, when it is open, hands its visible steps to Steps, which calls itself once per nesting
 * level and calls TaskLine for each child. TaskLine decides whether a row sits inside a SwipeRow,
 * and TaskLineRow draws the line itself: crumb, title, time, progress or step count, day, tomatoes
 * and the start square. The main live item, the background live items, the folded id set and
 * RowActions pass unchanged through every level. Each row therefore works out its own running and
 * open state through runningItem, squareStateOf and the folded set.
 */
package live.today.app.ui.today

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import live.today.app.R
import live.today.app.data.Live
import live.today.app.data.LiveMode
import live.today.app.data.LivePhase
import live.today.app.data.Task
import live.today.app.data.TaskStatus
import live.today.app.ui.dayTitle
import live.today.app.ui.components.Icon
import live.today.app.ui.components.SquareState
import live.today.app.ui.components.StartSquare
import live.today.app.ui.components.SwipeRow
import live.today.app.ui.components.TodayIcon
import live.today.app.ui.components.TomatoButton
import live.today.app.ui.components.Tomatoes
import live.today.app.ui.components.pressClick
import live.today.app.ui.theme.Today

/** The live item running this task: the main one unless it is paused, otherwise a background one. */
fun runningItem(task: Task, live: Live?, background: List<Live>): Live? {
    // A paused main item never counts as running, so then only a background item can claim the
    // task.
    val active = live?.takeUnless { it.paused }
    // If an unpaused main item and a background item both name the task, the main item wins
    // because it is checked first.
    return active?.takeIf { it.taskId == task.id } ?: background.firstOrNull { it.taskId == task.id }
}

/** What state a row's play square gets. Priority: done > running > parked > to do. */
fun squareStateOf(task: Task, live: Live?, background: List<Live> = emptyList()): SquareState =
    when {
        // Done outranks running: a done task that a live item still names gets DONE, not RUNNING.
        task.isDone -> SquareState.DONE
        runningItem(task, live, background) != null -> SquareState.RUNNING
        // Started but not running: parked, checked before falling back to to do.
        task.status == TaskStatus.IN_PROGRESS -> SquareState.PARKED
        else -> SquareState.TODO
    }

/**
 * One top-level row with all its open descendants.
 */
@Composable
fun TaskBlock(
    task: Task,
    live: Live?,
    folded: Set<String>,
    showDay: Boolean,
    actions: RowActions,
    showDaySteps: Boolean = false,
    openIds: Set<String> = emptySet(),
    background: List<Live> = emptyList(),
) {
    val rim = Today.colors
    // The main item, when present, comes first, then the background items; this list is used only
    // to test whether the branch holds a running task.
    val live2 = listOfNotNull(live) + background
    // A folded branch still opens while the main or a background live item runs inside it.
    val defaultOpen = !folded.contains(task.id) || live2.any { task.contains(it.taskId) }
    // A leaf is never unfolded, whatever the folded set says, so no Steps call is made for it.
    val unfolded = !task.isLeaf && defaultOpen

    // With `showDaySteps` every step shows; otherwise steps with a day show only
    // when their id is in `openIds`.
    val filterSteps: (Task) -> List<Task> = if (showDaySteps) {
        { t -> t.steps }
    } else {
        { t -> t.steps.filter { s -> s.day == null || s.id in openIds } }
    }

    Column(
        Modifier
            .fillMaxWidth()
            .drawBehind {
                // between tasks a hairline a notch stronger than inside a task
                drawLine(rim.hair2, Offset(0f, size.height - 0.5.dp.toPx()), Offset(size.width, size.height - 0.5.dp.toPx()), 1.dp.toPx())
            },
    ) {
        // The top row always passes last = false; at depth 0 this has no effect, since TaskLineRow
        // draws its hairline only for depth > 0.
        TaskLine(task, live, background, depth = 0, showDay = showDay, unfolded = unfolded, actions = actions, last = false)
        // showDaySteps also serves as showDay for the steps, so steps show their day exactly when
        // the day filter is off. The same filter is passed on as stepsOf, so every deeper level
        // filters in the same way.
        if (unfolded) Steps(filterSteps(task), live, background, folded, depth = 1, actions = actions, showDay = showDaySteps, stepsOf = filterSteps)
    }
}

/**
 * Draws a rule's steps with the same tree layout as TaskBlock, but without a top row above them.
 */
@Composable
fun RuleSteps(steps: List<Task>, actions: RowActions) {
    // Rule steps have no live items, no folding and no day filter.
    Steps(steps, null, emptyList(), emptySet(), depth = 1, actions = actions, showDay = false, stepsOf = { it.steps })
}

/**
 * Draws one level of steps and calls itself with depth + 1 for each unfolded child. Indentation
 * adds up because each nested call adds another 26dp of start padding inside its parent's.
 */
@Composable
private fun Steps(
    list: List<Task>,
    live: Live?,
    background: List<Live>,
    folded: Set<String>,
    depth: Int,
    actions: RowActions,
    showDay: Boolean,
    stepsOf: (Task) -> List<Task>,
) {
    // An empty list returns before the Column, so no padding and no trunk line are drawn for it.
    if (list.isEmpty()) return
    val rim = Today.colors
    Column(
        Modifier
            .fillMaxWidth()
            // steps are indented; the first level gets some room below
            .padding(start = 26.dp, bottom = if (depth == 1) 6.dp else 0.dp)
            .drawBehind {
                // -13dp is half of the 26dp start padding, which puts the trunk in the middle of
                // the indent gap. It runs from 2dp below the top to 14dp above the bottom of the
                // column.
                val x = (-13).dp.toPx()
                // the tree's trunk to the left of the children
                drawLine(rim.mute, Offset(x, 2.dp.toPx()), Offset(x, size.height - 14.dp.toPx()), 1.dp.toPx())
            },
    ) {
        list.forEachIndexed { i, t ->
            key(t.id) {
                val live2 = listOfNotNull(live) + background
                // Same open rule as TaskBlock: a folded child still opens while the main or a
                // background live item runs a task inside it.
                val unfolded = !t.isLeaf && (t.id !in folded || live2.any { t.contains(it.taskId) })
                // Only the final child in this list gets last = true, which drops the hairline
                // under it.
                TaskLine(t, live, background, depth, showDay, unfolded, actions, last = i == list.lastIndex)
                if (unfolded) Steps(stepsOf(t), live, background, folded, depth + 1, actions, showDay, stepsOf)
            }
        }
    }
}

/** Shell: wraps the row in a swipe row when delete and swipe are available, otherwise shows it plain. */
@Composable
private fun TaskLine(
    task: Task,
    live: Live?,
    background: List<Live>,
    depth: Int,
    showDay: Boolean,
    unfolded: Boolean,
    actions: RowActions,
    last: Boolean,
) {
    // The row is wrapped in a lambda so it can be passed to SwipeRow as content or called
    // directly.
    val body = @Composable {
        TaskLineRow(task, live, background, depth, showDay, unfolded, actions, last)
    }
    // Both are required. A swipe state without onDelete, or onDelete without a swipe state, gives
    // a plain row.
    if (actions.onDelete != null && actions.swipe != null) {
        // Swipe-to-complete is offered only for open tasks outside rules; otherwise onComplete is
        // null. The inner lambda binds this task to the action.
        SwipeRow(
            id = task.id,
            group = actions.swipe,
            deleteLabel = stringResource(R.string.swipe_del_aria, task.title),
            onDelete = { actions.onDelete(task) },
            onDone = actions.onComplete
                ?.takeIf { !task.isDone && !task.inRule }
                ?.let { { it(task) } },
            content = body,
        )
    } else {
        // Without a swipe, delete and complete stay reachable through the accessibility custom
        // actions that TaskLineRow sets.
        body()
    }
}

/**
 * One line of a task block.
 *
 * @param depth 0 = top task, >0 = step
 * @param unfolded a branch only: whether its descendants are open
 * @param last last in the column; only then the hairline below is left out
 */
@Composable
private fun TaskLineRow(
    task: Task,
    live: Live?,
    background: List<Live>,
    depth: Int,
    showDay: Boolean,
    unfolded: Boolean,
    actions: RowActions,
    last: Boolean,
) {
    val rim = Today.colors
    val context = LocalContext.current
    val day = task.day
    // The live item itself is kept so the tomatoes can check its mode and phase. squareStateOf
    // repeats the lookup so that done outranks running. Example: for a done task with a live item,
    // isRunning is false, so the row is neither underlined nor framed.
    val running = runningItem(task, live, background)
    val squareState = squareStateOf(task, live, background)
    val isRunning = squareState == SquareState.RUNNING
    // Only a top-level task that has steps counts as a top branch.
    val topBranch = depth == 0 && !task.isLeaf
    // Top branch = one notch bigger, and bold.
    val type = when {
        topBranch -> Today.type.taskBig
        depth > 0 -> Today.type.step
        else -> Today.type.task
    }
    // Done grey comes first. Steps use ink2 unless they are running, in which case they get full
    // ink like top rows.
    val color = when {
        task.isDone -> rim.ink3
        depth > 0 && !isRunning -> rim.ink2
        else -> rim.ink
    }
    // A running step gets a frame of its own.
    val runningStep = isRunning && depth > 0

    // Just-parked row: a short glow that fades out, only when motion is on and it hasn't glowed yet.
    val flight = actions.flash?.takeIf { it.taskId == task.id }
    val motion = Today.motion
    // Keyed on flight, so each new flash entry gets a fresh Animatable. It starts at 1 only when
    // motion is on and the entry hasn't glowed yet; otherwise it starts at 0 and nothing is drawn.
    val glow = remember(flight) { Animatable(if (flight != null && motion.animate && !flight.glowed) 1f else 0f) }
    // The effect runs again whenever flight changes and fades the glow from 1 to 0 over 900ms.
    LaunchedEffect(flight) {
        if (glow.value > 0f) {
            glow.animateTo(0f, tween(900))
            // This runs only after animateTo returns, so the entry is marked only once the fade
            // has finished.
            flight?.glowed = true // the glow doesn't light again on the next recomposition
        }
    }

    val onOpen = actions.onOpen
    val delete = actions.onDelete
    // Same condition as the swipe in TaskLine, so the accessibility action and the swipe always
    // agree.
    val onComplete = actions.onComplete?.takeIf { !task.isDone && !task.inRule }
    val swipeDel = stringResource(R.string.swipe_del)
    val done = stringResource(R.string.done)
    // Semantics, minimum height, glow, frame, hairline and click are set before the trailing start
    // padding, so they cover the row's full width.
    Row(
        Modifier
            .fillMaxWidth()
            .then(
                // Screen-reader counterparts of the swipe actions.
                if (delete != null || onComplete != null) {
                    Modifier.semantics {
                        customActions = listOfNotNull(
                            onComplete?.let {
                                // Any open swipe is closed before the action runs; returning true
                                // reports the action as handled.
                                CustomAccessibilityAction(done) { actions.swipe?.close(); it(task); true }
                            },
                            delete?.let {
                                CustomAccessibilityAction(swipeDel) { actions.swipe?.close(); it(task); true }
                            },
                        )
                    }
                } else Modifier,
            )
            .heightIn(min = if (depth == 0) 52.dp else 46.dp)
            .drawBehind {
                // the glow is drawn behind the row's content
                if (glow.value > 0f) drawRect(rim.well.copy(alpha = glow.value))
            }
            // The running step = a framed surface.
            .then(
                if (runningStep) {
                    // A surface fill under a 2dp ink border. The 8dp start padding applied later
                    // keeps the content clear of the frame.
                    Modifier
                        .background(rim.surface)
                        .border(2.dp, rim.ink)
                } else Modifier,
            )
            // No hairline below the last step or a running step.
            .then(
                if (depth > 0 && !last && !runningStep) {
                    Modifier.drawBehind {
                        // The line sits 0.5dp above the bottom edge, so its 1dp stroke stays
                        // within the row's bounds.
                        drawLine(rim.hair, Offset(0f, size.height - 0.5.dp.toPx()), Offset(size.width, size.height - 0.5.dp.toPx()), 1.dp.toPx())
                    }
                } else Modifier,
            )
            .then(
                if (onOpen != null) Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClickLabel = stringResource(R.string.open_detail),
                    onClick = { onOpen(task) },
                ) else Modifier,
            )
            .padding(start = if (runningStep) 8.dp else if (depth == 0) 4.dp else 0.dp, end = 0.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This group takes all remaining width, so the tomatoes and the square keep their natural
        // size at the row's end.
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The crumb shows only on top rows. For example, a crumb of two names A and B renders
            // as "A › B ›" before the title.
            if (depth == 0 && task.crumb.isNotEmpty()) {
                Text(
                    task.crumb.joinToString(" › ") + " ›",
                    color = rim.ink3,
                    style = Today.type.meta,
                    maxLines = 1,
                    modifier = Modifier.padding(end = 6.dp),
                )
            }
            // A weight with fill = false lets the title shrink and ellipsize only when space is
            // short. The meta texts then follow the title directly instead of being pushed to the
            // far end.
            Text(
                task.title,
                color = color,
                style = type.copy(
                    fontWeight = if (topBranch) FontWeight.Bold else type.fontWeight,
                    textDecoration = if (isRunning) TextDecoration.Underline else null,
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            // The bell sits inside the time block, so a reminder on a task with no time shows no
            // bell.
            task.time?.let {
                Text(it, color = rim.ink2, style = Today.type.meta, maxLines = 1, modifier = Modifier.padding(start = 10.dp))
                // Bell after the time when a reminder is set.
                if (task.remind) Icon(TodayIcon.Bell, Modifier.padding(start = 3.dp), rim.ink3, size = 12.dp)
            }
            // Branch shows its shape: in a rule = step count, otherwise progress.
            if (!task.isLeaf && task.inRule) {
                // The step count both picks the plural form and fills in the number.
                Text(
                    context.resources.getQuantityString(R.plurals.qa_steps_n, task.steps.size, task.steps.size),
                    color = rim.ink3,
                    style = Today.type.meta,
                    maxLines = 1,
                    modifier = Modifier.padding(start = 10.dp),
                )
            } else if (!task.isLeaf) {
                // The pair is shown as first/second, for example 2/5, and the same pair fills the
                // spoken progress label.
                val p = task.progress()
                val progressLabel = stringResource(R.string.progress_aria, p.first, p.second)
                Text(
                    "${p.first}/${p.second}",
                    color = rim.ink3,
                    style = Today.type.meta,
                    // Tapping the progress folds or unfolds the branch.
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .semantics { contentDescription = progressLabel }
                        .pressClick(onClick = { actions.onFold(task.id) })
                        .padding(4.dp),
                )
            }
            // The task's day, when days are shown.
            if (showDay && day != null) {
                // Appears only when the caller asks for days and the task has one.
                Text(dayTitle(context.resources, day), color = rim.ink3, style = Today.type.meta, maxLines = 1, modifier = Modifier.padding(start = 10.dp))
            }
            // Just parked: the parked row shows the clock it was parked at.
            if (flight != null && squareState == SquareState.PARKED) {
                // Shows only while this task's flash entry exists and its square is PARKED, so a
                // flash on a running or done task shows no clock.
                Text(
                    stringResource(R.string.row_paused, flight.clock),
                    color = rim.ink2,
                    style = Today.type.meta,
                    maxLines = 1,
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .background(rim.well)
                        .padding(horizontal = 6.dp, vertical = 1.dp),
                )
            }
        }
        // Tomatoes for leaves; rest tasks show none. With a planner they become a button.
        if (task.isLeaf && !task.countsAsRest) {
            // The tomatoes count as active only while this task's running item is in pomodoro mode
            // and in its work phase.
            val tomato = running != null && running.mode == LiveMode.POMODORO && running.phase == LivePhase.WORK
            val tomatoes = task.pomodoros
            // A missing estimate counts as 0 in both the spoken label and the display.
            val pomoA11y = stringResource(R.string.pomo_aria, task.pomosDone, tomatoes ?: 0)
            // With a planner, the tomatoes become a button that is disabled once the task is done.
            if (actions.onPlan != null) {
                TomatoButton(
                    plan = tomatoes ?: 0,
                    done = task.pomosDone,
                    active = tomato,
                    label = pomoA11y,
                    enabled = !task.isDone,
                    modifier = Modifier.padding(start = 6.dp),
                    onClick = { actions.onPlan(task) },
                )
            } else {
                // Without a planner, the tomatoes are display only.
                Tomatoes(
                    tomatoes ?: 0,
                    done = task.pomosDone,
                    halfTrailing = tomato,
                    label = pomoA11y,
                    modifier = Modifier.padding(start = 12.dp),
                )
            }
        }
        val onLongStart = actions.onLongStart
        // Rule rows get a 44dp box in place of the square, so their content lines up with rows
        // that have one.
        if (task.inRule) {
            // Rule step: no start square, a placeholder keeps the column.
            Box(Modifier.width(44.dp).heightIn(min = 44.dp))
        } else {
            StartSquare(
                state = squareState,
                title = task.title,
                expandable = !task.isLeaf,
                expanded = unfolded,
                onTap = { if (task.isLeaf) actions.onSquare(task) else actions.onFold(task.id) },
                // Long-press starts a leaf directly, only while nothing runs it and the main live item is neither automatic nor a rest timer.
                onLongPress = onLongStart
                    ?.takeIf { task.isLeaf && !task.isDone && !isRunning && (live?.auto != true) && (live?.isRestTimer != true) }
                    ?.let { { it(task) } },
            )
        }
    }
}

/**
 * A 1dp-wide box at least 140dp tall; it takes up space but draws nothing.
 */
@Composable
fun BottomRoom() {
    // Empty room at the end of the list.
    Box(Modifier.width(1.dp).heightIn(min = 140.dp))
}
