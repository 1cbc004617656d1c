package live.today.app.ui.today

import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import live.today.app.R
import live.today.app.data.Live
import live.today.app.data.LiveMode
import live.today.app.data.Task
import live.today.app.data.restMenuOf
import live.today.app.ui.clockText
import live.today.app.ui.liveTitle
import live.today.app.ui.components.ChargeFill
import live.today.app.ui.components.IconAction
import live.today.app.ui.components.TomatoButton
import live.today.app.ui.components.Tomatoes
import live.today.app.ui.components.easeOut
import live.today.app.ui.components.rememberNow
import live.today.app.ui.theme.Today

@Composable
fun RunningCard(
    live: Live,
    task: Task?,
    cb: LiveCallbacks,
    modifier: Modifier = Modifier,
    fly: TitleFly? = null,
) {
    val has = Today.colors
    val now = rememberNow()

    // the border uses the dimmer ink while paused
    val accent = if (live.paused) has.ink3 else has.ink
    val buttons = cardButtons(live, cb)

    val res = LocalContext.current.resources
    // Breaks and rest timers take their title from liveTitle and ignore the task's title.
    // Otherwise the task's title wins and live.title is the fallback.
    val title = if (live.isBreak || live.isRestTimer) liveTitle(res, live) else task?.title ?: live.title
    val clock = clockText(live, now)
    val aria = stringResource(R.string.front_aria, title)
    // Unlike the visible title, this always names the task, or live.title, even during a break.
    val openAria = stringResource(R.string.det_open_aria, task?.title ?: live.title)

    // the long press only exists when there is a menu to show for this Live
    val onMore = cb.onCardMenu?.takeIf { restMenuOf(live) != null }
    val view = LocalView.current

    // The title flight plays once per TitleFly (until it is marked played) and
    // only while motion is enabled.
    val playFly = fly?.played == false && Today.motion.animate
    // Keyed on fly so each new TitleFly starts from 0. A card with no flight to play starts at 1
    // and is fully drawn at once.
    val progress = remember(fly) { Animatable(if (playFly) 0f else 1f) }
    // where the title ends up, known once it has been laid out
    var landing by remember(fly) { mutableStateOf<Rect?>(null) }
    // This boolean is a key of the effect below, so the effect relaunches exactly once, when the
    // first bounds arrive.
    val measured = landing != null

    LaunchedEffect(fly, measured) {
        // wait until the landing place is known before starting the flight
        if (!playFly || landing == null) return@LaunchedEffect
        // A relaunch after the flight finished finds progress already at 1 and does nothing, so
        // the flight never replays for the same TitleFly. played is set only after animateTo
        // returns, so a flight cancelled midway leaves played false.
        if (progress.value < 1f) {
            progress.animateTo(1f, tween(280, easing = easeOut))
            fly?.played = true
        }
    }

    // everything except the title fades in while the title flies
    val flying = if (playFly) Modifier.graphicsLayer { alpha = progress.value } else Modifier

    Box(
        modifier
            .fillMaxWidth()
            .background(has.surface)
            .border(2.dp, accent)
            .combinedClickable(
                // no press indication on the card itself
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClickLabel = stringResource(R.string.focus_enter),
                onLongClickLabel = if (onMore != null) stringResource(R.string.row_more) else null,
                onLongClick = onMore?.let { menu ->
                    remember(view, menu, live) {
                        {
                            // The haptic fires before the menu opens, so the feedback is not
                            // delayed by whatever menu does.
                            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                            menu(live)
                        }
                    }
                },
                onClick = cb.onOpenFocus,
            ),
    ) {
        ChargeFill(
            live.chargeAt(now),
            live.isBreak || live.isRestTimer,
            live.paused,
            Modifier
                .matchParentSize()
                // stays inside the 2dp border
                .padding(2.dp),
        )

        Column(
            Modifier.fillMaxWidth().padding(start = 18.dp, end = 18.dp, top = 18.dp, bottom = 18.dp),
            Arrangement.Top,
            Alignment.Start,
        ) {
            // the end padding keeps the meta line clear of the top-end controls
            Text(
                phaseText(live, now),
                Modifier.padding(end = 112.dp).then(flying),
                color = has.ink3,
                maxLines = 1,
                style = Today.type.meta,
            )

            val detail = Modifier
                .padding(top = 10.dp)
                .detailTap(live, cb, openAria)
                // record the title's resting place once, for the flight to land on
                .onGloballyPositioned {
                    // Only the first bounds are kept, so later layout passes cannot move the
                    // target during the flight.
                    if (playFly && landing == null) {
                        landing = it.boundsInRoot()
                    }
                }
                .graphicsLayer {
                    // hidden until the landing place is known, then slides in as the flight progresses
                    val target = landing
                    if (fly != null && playFly) {
                        if (target == null) {
                            // Drawing nothing before measurement keeps the title from flashing at
                            // its resting place for one frame before the flight starts.
                            alpha = 0f
                        } else {
                            // At progress 0 the title is shifted left by its full root offset, so
                            // it starts at the root's left edge and slides back to its resting
                            // place. For example, with left = 40px and progress 0.5 the shift is
                            // -20px.
                            translationX = -target.left * (1f - progress.value)
                        }
                    }
                }
                .semantics {
                    heading()
                    contentDescription = aria
                    // Polite, so a change of title is announced without interrupting current
                    // speech.
                    liveRegion = LiveRegionMode.Polite
                }
            Text(
                title,
                modifier = detail,
                color = if (live.paused) has.ink2 else has.ink,
                style = Today.type.running.copy(textDecoration = TextDecoration.Underline),
            )

            Text(
                clock,
                Modifier.padding(top = 14.dp).then(flying).semantics {
                    contentDescription = clock
                },
                color = if (live.paused) has.ink3 else if (live.isRestTimer) has.ink2 else has.ink,
                softWrap = false,
                maxLines = 1,
                style = Today.type.clock,
            )

            Row(
                Modifier.fillMaxWidth().padding(top = 18.dp).then(flying),
                Arrangement.Start,
                Alignment.CenterVertically,
            ) {
                if (live.undoable()) {
                    // Keyed on cb and live so the lambda stays the same object across the frequent
                    // recompositions driven by now.
                    val onUndo = remember(cb, live) { { cb.onUndo(live) } }
                    UndoIcon(onUndo, Modifier.offset(x = (-11).dp))
                }
                Spacer(Modifier.weight(1f))

                buttons.forEachIndexed { index, button ->
                    if (index > 0) {
                        // Spacing goes only between buttons, never before the first one.
                        Spacer(Modifier.width(8.dp))
                    }
                    IconAction(button.icon, button.name, button.solid, enabled = button.enabled, onClick = button.onClick)
                }
            }
        }

        Row(
            Modifier.align(Alignment.TopEnd).padding(top = 4.dp, end = 4.dp).then(flying),
            Arrangement.Start,
            Alignment.CenterVertically,
        ) {
            val onPlan = cb.onPlan
            // a plannable leaf task gets the tomato picker; otherwise its planned tomatoes are only shown
            if (task != null && task.isLeaf && !task.countsAsRest && onPlan != null) {
                TomatoButton(
                    task.pomodoros ?: 0,
                    task.pomosDone,
                    live.mode == LiveMode.POMODORO && !live.isBreak,
                    stringResource(R.string.pomo_aria, task.pomosDone, task.pomodoros ?: 0),
                    true,
                ) { onPlan(task) }
            } else if (task != null && task.isLeaf && !task.countsAsRest && (task.pomodoros ?: 0) > 0) {
                Tomatoes(
                    task.pomodoros ?: 0,
                    task.pomosDone,
                    live.mode == LiveMode.POMODORO && !live.isBreak,
                    stringResource(R.string.pomo_aria, task.pomosDone, task.pomodoros ?: 0),
                    Modifier.padding(end = 4.dp),
                )
            }

            // Opens focus through the same callback as a tap on the card.
            ExpandButton(cb.onOpenFocus)
        }
    }
}
