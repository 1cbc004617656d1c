/*
 * Builds the Today screen's running-work UI in Compose. It covers the front card for the running
 * Live, the rows for other running items and parked tasks behind it, the bottom-sheet menus, a
 * full-screen focus view, an idle card and a rest offer line. cardButtons derives the same ordered
 * action list for RunningCard and FocusScreen, so both stay in step. Background rows report their
 * title bounds into a shared TitleRects keyed by liveKey, and TitleRects.flyTo turns the entry for
 * a row brought to the front into a TitleFly. RunningCard then animates that flight from the row's
 * bounds to its own title with flyFrame. Rows and cards that offer a long-press menu run it under
 * the view configuration from withMenuPress, and each fires a long-press haptic before calling the
 * menu callback.
 */
package live.today.app.ui.today

import android.content.res.Resources
import android.view.HapticFeedbackConstants
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.Pair
import live.today.app.R
import live.today.app.data.Live
import live.today.app.data.LiveMode
import live.today.app.data.NextStep
import live.today.app.data.Primary
import live.today.app.data.RestMenu
import live.today.app.data.Task
import live.today.app.data.primaryOf
import live.today.app.data.primaryReady
import live.today.app.data.restMenuOf
import live.today.app.ui.BACKGROUND_ROWS
import live.today.app.ui.capped
import live.today.app.ui.clockText
import live.today.app.ui.components.BottomCard
import live.today.app.ui.components.ChargeFill
import live.today.app.ui.components.ContentMax
import live.today.app.ui.components.EaseOut
import live.today.app.ui.components.Icon
import live.today.app.ui.components.IconAction
import live.today.app.ui.components.InkButton
import live.today.app.ui.components.LineButton
import live.today.app.ui.components.SquareState
import live.today.app.ui.components.StartSquare
import live.today.app.ui.components.TodayIcon
import live.today.app.ui.components.TomatoButton
import live.today.app.ui.components.Tomatoes
import live.today.app.ui.components.pressClick
import live.today.app.ui.components.rememberNow
import live.today.app.ui.components.withMenuPress
import live.today.app.ui.idleSinceText
import live.today.app.ui.isWide
import live.today.app.ui.liveTitle
import live.today.app.ui.minutesText
import live.today.app.ui.mmss
import live.today.app.ui.phaseLabel
import live.today.app.ui.sideText
import live.today.app.ui.theme.Today

/**
 * Card title size in sp, and the divisor for a flight's starting scale: a flight starts at
 * ROW_TITLE_SP / CARD_TITLE_SP = 14.5 / 20 = 0.725 of the card title's size.
 */
private const val CARD_TITLE_SP = 20f

/** Item title size in the timeline rows. */
private const val ROW_TITLE_SP = 14.5f

/** Control character standing in for the clock mark inside a label. */
private const val CLOCK_MARK = "\u0001"

/** Duration of the title flight, in milliseconds. */
private const val FLY_MS = 280

/** Status text for the run's current phase, localized. */
@Composable
fun phaseText(live: Live, now: Long): String =
    phaseLabel(LocalContext.current.resources, live, now)

/** Icon and label of the primary control for the run's [Primary] state (see [primaryOf]). */
@Composable
private fun primaryLook(live: Live): Pair<TodayIcon, String> = when (primaryOf(live)) {
    // Ending a break and ending a rest share one look, and the last step of a stepped item uses
    // the same Done label as a plain finish.
    Primary.END_BREAK, Primary.END_REST ->
        TodayIcon.Next to stringResource(R.string.end_break)
    Primary.FINISH_STEP -> TodayIcon.Check to stringResource(R.string.finish_step)
    Primary.FINISH_LAST_STEP, Primary.DONE -> TodayIcon.Check to stringResource(R.string.done)
}

/**
 * The ordered action list drawn by both RunningCard and FocusScreen. The first entry is the filled
 * primary control, and callers add an 8dp spacer only before entries after the first.
 */
@Composable
private fun cardButtons(live: Live, callbacks: LiveCallbacks): List<CardButton> {
    // A Live that has not started offers Start and Done. Start goes through onResume, and Done
    // finishes the item without starting it.
    if (live.notStarted) return listOf(
        CardButton(TodayIcon.Play, stringResource(R.string.start_pomo), primary = true) {
            callbacks.onResume(live)
        },
        CardButton(TodayIcon.Check, stringResource(R.string.done), primary = false) { callbacks.onFinish(live) },
    )
    // The primary icon and label come from the Primary state, so the finish button reads Finish
    // step, Done or End break to match.
    val (icon, label) = primaryLook(live)
    // Apart from the rest-timer case, the list is the primary finish control followed by one
    // pause/resume toggle.
    return when {
        // Time-boxed break: only the primary control.
        live.isRestTimer -> listOf(
            CardButton(icon, label, primary = true) {
                callbacks.onFinish(live)
            },
        )
        else -> listOf(
            CardButton(icon, label, primary = true, ready = primaryReady(live)) {
                callbacks.onFinish(live)
            },
            when {
                // While paused, the toggle becomes Resume and routes to onResume, the same
                // callback the not-started Start button uses.
                live.paused -> CardButton(TodayIcon.Play, stringResource(R.string.resume), primary = false) {
                    callbacks.onResume(live)
                }
                else -> CardButton(TodayIcon.Pause, stringResource(R.string.pause), primary = false) {
                    callbacks.onPause(live)
                }
            },
        )
    }
}

/** Label for completing the item: "Finish step" while more steps follow, else "Done". */
@Composable
private fun completeName(live: Live): String =
    stringResource(
        if (live.mode == LiveMode.STEP && live.hasNext) R.string.finish_step
        else R.string.done,
    )

/** A start can be undone once started and not paused. */
private fun undoable(live: Live): Boolean = live.startedAt != null && !live.paused

/**
 * Same entry in the timeline: same task and session. An item without a
 * taskId must also match by title.
 */
fun sameItem(a: Live, b: Live): Boolean =
    a.taskId == b.taskId && a.sessionId == b.sessionId &&
        (a.taskId.isNotEmpty() || a.title == b.title)

/**
 * Key built the same way sameItem matches: taskId, a bar, the sessionId (empty when null), and the
 * title only when taskId is empty. For example, taskId "t1" with no session gives "t1|", and an
 * empty taskId with session "s" and title "Read" gives "|s|Read".
 */
fun liveKey(l: Live): String =
    l.taskId + "|" + (l.sessionId ?: "") + if (l.taskId.isEmpty()) "|" + l.title else ""

/** Offset and scale of the flying title relative to [to] at progress [p]
 * (0 = start position, 1 = landed). */
fun flyFrame(fly: TitleFly, to: Rect, p: Float): FlyFrame {
    // c is the share of the distance still to travel. With from.left 40, to.left 100 and p 0.25,
    // dx = -60 × 0.75 = -45 and scale = 0.725 + 0.275 × 0.25 ≈ 0.794. At p 1 both offsets are 0
    // and the scale is 1.
    val c = 1f - p
    return FlyFrame(
        dx = (fly.from.left - to.left) * c,
        dy = (fly.from.top - to.top) * c,
        scale = fly.scale + (1f - fly.scale) * p,
    )
}

/** A title flight into the running card: from the row title's bounds [from], at [scale] of the
 *  card title's size; [played] once it has run. */
class TitleFly(val from: Rect, val scale: Float) {
    /**
     * Set by RunningCard only after the flight's animation completes. Once true, a recomposition
     * with the same TitleFly treats the flight as done and draws the title at rest.
     */
    var played = false
}

/** Title bounds of the background rows by card key ([liveKey]), so the row brought to the
 *  front flies its title into the running card. */
class TitleRects {
    /**
     * Holds the latest bounds per liveKey, in window coordinates. Each layout pass of a row title
     * overwrites its entry.
     */
    private val rects = HashMap<String, Rect>()

    /**
     * Called from each background row title's layout callback, so the stored rect follows the row
     * as it moves.
     */
    fun record(key: String, rect: Rect) {
        rects[key] = rect
    }

    /**
     * Called when a background row leaves composition, so a later flight cannot start from a row
     * that is no longer shown.
     */
    fun forget(key: String) {
        rects.remove(key)
    }

    /** The flight for the card keyed [key]; null when no row title of that key was on screen. */
    fun flyTo(key: String?): TitleFly? =
        key?.let { rects[it] }?.let { TitleFly(it, ROW_TITLE_SP / CARD_TITLE_SP) }

    /** Keeps only the rows still behind the card [front]. */
    fun settle(front: String?, behind: List<String>) {
        // Drops the front key and any key not listed in behind. For example, keys {a, b, c} with
        // front b and behind [a, b] leave only a.
        rects.keys.retainAll { it != front && it in behind }
    }
}

/** Glyph-only undo button (17dp glyph in a 40dp hit target), named for
 * assistive tech. */
@Composable
private fun UndoIcon(onClick: () -> Unit, modifier: Modifier = Modifier) {
    val colors = Today.colors
    val undoDesc = stringResource(R.string.undo_start)
    // One interaction source feeds the hover, press and click modifiers. With indication null, the
    // 0.92 press scale and the ink tint on hover are the only visual feedback.
    val source = remember { MutableInteractionSource() }
    val hot by source.collectIsHoveredAsState()
    val down by source.collectIsPressedAsState()
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .size(40.dp)
            .scale(if (down) 0.92f else 1f)
            .hoverable(source)
            .semantics { contentDescription = undoDesc }
            .clickable(
                interactionSource = source, indication = null,
                role = Role.Button, onClick = onClick,
            ),
    ) {
        // The glyph stays ink3 unless hovered, so on touch-only devices it always shows dimmed.
        Icon(
            TodayIcon.Undo, size = 17.dp,
            tint = if (hot) colors.ink else colors.ink3,
        )
    }
}

/** ~0.56 s. */
internal const val CELEBRATION_MS = 560

/**
 * 40dp press target around an 18dp expand glyph. Its accessibility label is the same focus_enter
 * string as the card's own tap, and RunningCard wires it to onOpenFocus.
 */
@Composable
private fun ExpandButton(onClick: () -> Unit) {
  Box(
    modifier =
      Modifier.size(40.dp)
        .pressClick(stringResource(R.string.focus_enter), pressScale = 0.92f, onClick = onClick),
    contentAlignment = Alignment.Center) {
      Icon(TodayIcon.Expand, tint = Today.colors.ink3, size = 18.dp)
    }
}

/** Opens the detail callback for a real task; rest timers, breaks and task-less entries stay inert. */
private fun Modifier.detailTap(live: Live, cb: LiveCallbacks, label: String, before: () -> Unit = {}): Modifier {
  // The modifier comes back unchanged, with no click or semantics, when there is no onDetail
  // callback or the Live is a rest timer, a break or has an empty taskId.
  val open = cb.onDetail?.takeIf { !live.isRestTimer && !live.isBreak && live.taskId.isNotEmpty() } ?: return this
  // before runs ahead of the detail callback. FocusScreen passes onClose here so the focus view
  // closes before the detail opens.
  return clickable(onClickLabel = label, role = Role.Button) { before(); open(live) }
}

/**
 * Front card for the running Live. A tap opens focus, a long press opens the card menu only when
 * restMenuOf returns a menu, and a non-null fly makes the title arrive from a background row's
 * position while the rest of the card fades in.
 */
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

    // Resources are read directly for liveTitle, which is not a composable string lookup.
    val res = LocalContext.current.resources
    // Breaks and rest timers take their title from liveTitle. Other Lives prefer the Task's title
    // and fall back to the Live's own title when no Task is given.
    val title = if (live.isBreak || live.isRestTimer) liveTitle(res, live) else task?.title ?: live.title
    val clock = clockText(live, now)
    // front_aria wraps the same displayed title and becomes the title's content description,
    // replacing the raw text for screen readers.
    val aria = stringResource(R.string.front_aria, title)
    // Always names the task or Live title, even for breaks. detailTap makes the title inert in
    // those cases anyway.
    val openAria = stringResource(R.string.det_open_aria, task?.title ?: live.title)

    // the long press only exists when there is a menu to show for this Live
    val onMore = cb.onCardMenu?.takeIf { restMenuOf(live) != null }
    // The view is captured here because the long-press callback fires outside composition and
    // needs it for haptic feedback.
    val view = LocalView.current

    // The title flight plays once per TitleFly (until it is marked played) and
    // only while motion is enabled.
    val playFly = fly?.played == false && Today.motion.animate
    // A new Animatable is made per TitleFly. It starts at 0 when a flight will play and at 1
    // otherwise, so a played or motion-disabled card gets full alpha and no offset from the first
    // frame.
    val progress = remember(fly) { Animatable(if (playFly) 0f else 1f) }
    // where the title ends up, known once it has been laid out
    var landing by remember(fly) { mutableStateOf<Rect?>(null) }
    // measured is a boolean key for the effect below, so the effect relaunches exactly when the
    // landing rect first becomes known.
    val measured = landing != null

    // The first launch usually returns early because landing is still null. Once
    // onGloballyPositioned stores landing, measured flips to true and the relaunched effect runs
    // the animation.
    LaunchedEffect(fly, measured) {
        // wait until the landing place is known before starting the flight
        if (!playFly || landing == null) return@LaunchedEffect
        // Guards against animating again when progress has already reached 1.
        if (progress.value < 1f) {
            // 280 ms, the same value as FLY_MS, with the shared EaseOut curve.
            progress.animateTo(1f, tween(280, easing = EaseOut))
            // played is only set once animateTo returns. If the effect is cancelled mid-flight,
            // for example by a new fly, animateTo throws and the flag stays false.
            fly?.played = true
        }
    }

    // everything except the title fades in while the title flies
    val flying = if (playFly) Modifier.graphicsLayer { alpha = progress.value } else Modifier

    // The card-wide combined click takes the plain tap for focus. The title's own detailTap
    // clickable sits inside the card and gets first claim on taps over the title.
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
                            // The haptic fires before the menu callback, so the buzz lands at the
                            // same moment as the long-press recognition.
                            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                            menu(live)
                        }
                    }
                },
                onClick = cb.onOpenFocus,
            ),
    ) {
        // The fill runs in half mode for breaks and rest timers and stops animating while paused.
        // It is inset 2dp so it never paints over the border.
        ChargeFill(
            live.chargeAt(now),
            live.isBreak || live.isRestTimer,
            live.paused,
            Modifier
                .matchParentSize()
                // stays inside the 2dp border
                .padding(2.dp),
        )

        // Equal 18dp padding on all sides. The top-end controls Row is placed over this column
        // inside the same Box, not inside it.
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

            // Modifier order matters here. The padding comes before the clickable, so the tap area
            // is the text only. The landing rect is read before the graphicsLayer, so the flight's
            // own translation and scale never feed back into its target.
            val detail = Modifier
                .padding(top = 10.dp)
                .detailTap(live, cb, openAria)
                // record the title's resting place once, for the flight to land on
                .onGloballyPositioned {
                    // The landing rect is recorded once, only while a flight is pending. Later
                    // re-layouts of the title do not move the target of an animation already under
                    // way.
                    if (playFly && landing == null) {
                        // Window coordinates match the rects that background rows record, so
                        // flyFrame subtracts positions in the same space.
                        landing = it.boundsInWindow()
                    }
                }
                .graphicsLayer {
                    // hidden until the landing place is known, then slides in as the flight progresses
                    val target = landing
                    // With no flight, or a played one, the layer leaves every property at its
                    // default and the title draws normally.
                    if (fly != null && playFly) {
                        if (target == null) {
                            // For the first frame, before the landing rect exists, the title is
                            // hidden so it never flashes at its resting place and then jumps back
                            // to the row.
                            alpha = 0f
                        } else {
                            // At progress 0 the title sits at the row title's recorded place and
                            // size, then slides and grows back to its resting place.
                            val f = flyFrame(fly, target, progress.value)
                            // Scaling is anchored at the top-left corner, the same corner the
                            // translation lines up with the row title's recorded top-left.
                            transformOrigin = TransformOrigin(0f, 0f)
                            translationX = f.dx
                            translationY = f.dy
                            scaleX = f.scale
                            scaleY = f.scale
                        }
                    }
                }
                .semantics {
                    // Polite live region: when aria changes, for example when another item comes
                    // to the front, accessibility services announce the new title without
                    // interrupting.
                    heading()
                    contentDescription = aria
                    liveRegion = LiveRegionMode.Polite
                }
            // The title dims to ink2 while paused. The underline style applies whether or not
            // detailTap made the title clickable.
            Text(
                title,
                modifier = detail,
                color = if (live.paused) has.ink2 else has.ink,
                style = Today.type.running.copy(textDecoration = TextDecoration.Underline),
            )

            // The clock colour checks paused first, so a paused rest timer is ink3, an active rest
            // timer ink2, and anything else full ink.
            Text(
                clock,
                Modifier.padding(top = 14.dp).then(flying).semantics {
                    // The clock text itself is set as the description, so its semantics carry the
                    // same text as what is drawn.
                    contentDescription = clock
                },
                color = if (live.paused) has.ink3 else if (live.isRestTimer) has.ink2 else has.ink,
                softWrap = false,
                maxLines = 1,
                style = Today.type.clock,
            )

            // Action row: undo at the start, a flexible spacer, then the buttons pushed to the
            // end. It fades with the other non-title parts during a flight.
            Row(
                Modifier.fillMaxWidth().padding(top = 18.dp).then(flying),
                Arrangement.Start,
                Alignment.CenterVertically,
            ) {
                // Undo only exists once the Live has started and is not paused, matching undoable.
                if (undoable(live)) {
                    // Remembered per callbacks and Live so the lambda keeps its identity across
                    // the once-a-tick recompositions driven by now.
                    val onUndo = remember(cb, live) { { cb.onUndo(live) } }
                    // The -11dp offset pulls the 40dp target left. The 17dp glyph has about 11.5dp
                    // of slack on each side, so its visible edge lines up with the column's text.
                    UndoIcon(onUndo, Modifier.offset(x = (-11).dp))
                }
                Spacer(Modifier.weight(1f))

                // Buttons are spaced 8dp apart with no spacer before the first. Index 0 is always
                // the primary control from cardButtons.
                buttons.forEachIndexed { index, button ->
                    if (index > 0) {
                        Spacer(Modifier.width(8.dp))
                    }
                    // enabled follows the button's ready flag, which only the primary finish
                    // control sets from primaryReady.
                    IconAction(button.icon, button.name, button.primary, enabled = button.ready, onClick = button.onClick)
                }
            }
        }

        // Sits over the top-end corner of the card. The phase line's 112dp end padding keeps its
        // text from running under this row.
        Row(
            Modifier.align(Alignment.TopEnd).padding(top = 4.dp, end = 4.dp).then(flying),
            Arrangement.Start,
            Alignment.CenterVertically,
        ) {
            // onPlan is copied to a local val so the null check below smart-casts it for the click
            // lambda.
            val onPlan = cb.onPlan
            // a plannable leaf task gets the tomato picker; otherwise its planned tomatoes are only shown
            if (task != null && task.isLeaf && !task.countsAsRest && onPlan != null) {
                // A null planned count shows as 0. The tomatoes show as active only in pomodoro
                // mode outside a break, and the accessibility text gives done and planned counts.
                TomatoButton(
                    task.pomodoros ?: 0,
                    task.pomosDone,
                    live.mode == LiveMode.POMODORO && !live.isBreak,
                    stringResource(R.string.pomo_aria, task.pomosDone, task.pomodoros ?: 0),
                    true,
                ) { onPlan(task) }
            } else if (task != null && task.isLeaf && !task.countsAsRest && (task.pomodoros ?: 0) > 0) {
                // Without an onPlan callback, the tomatoes appear read-only and only when at least
                // one is planned. A leaf with nothing planned shows nothing here.
                Tomatoes(
                    task.pomodoros ?: 0,
                    task.pomosDone,
                    live.mode == LiveMode.POMODORO && !live.isBreak,
                    stringResource(R.string.pomo_aria, task.pomosDone, task.pomodoros ?: 0),
                    Modifier.padding(end = 4.dp),
                )
            }

            // The expand button is present for every Live, whatever its state.
            ExpandButton(cb.onOpenFocus)
        }
    }
}

/**
 * Expects exactly two children: the crumb first, then the title. The crumb is capped at two thirds
 * of the available width, the title gets the full width, and the block is as tall as both stacked.
 * For example, maxWidth 300 caps the crumb at 200.
 */
private val crumbThenTitleMeasurePolicy = MeasurePolicy { measurables, constraints ->
    val crumbCap = (constraints.maxWidth * (2f / 3f)).toInt()
    val crumb = measurables[0].measure(constraints.copy(minWidth = 0, maxWidth = crumbCap))
    val title = measurables[1].measure(constraints.copy(minWidth = 0, maxWidth = constraints.maxWidth))
    layout(constraints.maxWidth, crumb.height + title.height) {
        crumb.placeRelative(0, 0)
        // The title is placed at the crumb's measured height, flush left, so it sits directly
        // under the crumb with no gap.
        title.placeRelative(0, crumb.height)
    }
}

/**
 * The row's clock as one styled string. Any break label text around the time is drawn small in
 * ink3, while the time keeps the row's own style and colour.
 */
@Composable
private fun rowClock(live: Live, now: Long): AnnotatedString {
    val colors = Today.colors
    val context = LocalContext.current
    // The same clock text RunningCard shows, so a row and the front card agree on the time.
    val time = clockText(live, now)
    // for a break, the label text before and after the placeholder wraps the time
    val tag = if (live.isBreak) stringResource(R.string.row_break, "\u0001").split("\u0001")
        else listOf("", "")
    // Optional second figure from sideText. When present it is appended after a space in the small
    // ink3 style.
    val time2 = sideText(context.resources, live, now)
    return buildAnnotatedString {
        withStyle(SpanStyle(color = colors.ink3, fontSize = 12.sp)) {
            append(tag.first())
        }
        append(time)
        withStyle(SpanStyle(color = colors.ink3, fontSize = 12.sp)) {
            append(tag.last())
            if (time2 != null) append(" $time2")
        }
    }
}

/** The left crumb, then the title line under it - one block, the title under the
 * crumb flush left. */
@Composable
private fun CrumbThenTitle(
    crumb: @Composable () -> Unit,
    title: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The content order, crumb then title, is what the measure policy reads as measurables 0 and
    // 1.
    Layout(content = { crumb(); title() }, modifier = modifier, measurePolicy = crumbThenTitleMeasurePolicy)
}

/**
 * A running item that is not at the front. A tap brings it to the front, a long press opens the
 * row menu when cb.onMenu is set, and the start square completes it. The title reports its window
 * bounds so a later flight can start from here.
 */
@Composable
fun BackgroundRow(
    live: Live, cb: LiveCallbacks, modifier: Modifier = Modifier,
    separator: Boolean = false, onTitleBounds: ((Rect) -> Unit)? = null,
) {
    val colors = Today.colors; val type = Today.type
    val now = rememberNow(); val wide = isWide(); val view = LocalView.current
    // A real pressed state on the name tap target, painted as the well colour.
    val press = remember { MutableInteractionSource() }
    // The pressed state paints the row body with the well colour in place of a ripple, since
    // indication is null.
    val pressed by press.collectIsPressedAsState()
    val menu = cb.onMenu
    // Wide layouts use 44dp rows and narrow ones 46dp, the same heights ParkedRow and
    // BackgroundFold use.
    val rowHeight = if (wide) 44.dp else 46.dp
    val frontDesc = androidx.compose.ui.res.stringResource(
        R.string.row_to_front, live.title)
    // Rebuilt on each tick of now, so the row clock advances with the front card.
    val clock = rowClock(live, now)
    // Serve the long press on the short threshold (LocalViewConfiguration) from these
    // row surfaces.
    val vc = LocalViewConfiguration.current
    // The adjusted configuration is remembered per incoming configuration and provided to
    // everything in this row, so the body's long press, the menu button and the start square all
    // read their timings from it.
    remember(vc) { withMenuPress(vc) }.let { tight -> CompositionLocalProvider(LocalViewConfiguration provides tight) {
    Row(modifier.fillMaxWidth()
          .then(if (separator) Modifier.drawBehind {
              // The hairline is centred 0.5dp below the top with a 1dp stroke, so it covers the
              // first dp of the row.
              drawLine(colors.hair, Offset(0f, 0.5.dp.toPx()),
                  Offset(size.width, 0.5.dp.toPx()), 1.dp.toPx()) } else Modifier),
        verticalAlignment = Alignment.CenterVertically) {
        // The body takes the leftover width, so the optional menu button and the start square keep
        // their fixed sizes at the end.
        Row(Modifier.weight(1f).heightIn(min = rowHeight)
            .background(if (pressed) colors.well else Color.Transparent)
            .semantics { contentDescription = frontDesc }
            // Long-holding a row body opens the menu, like the menu button. Inert when
            // the callbacks carry no menu.
            .combinedClickable(interactionSource = press, indication = null,
                role = Role.Button, onLongClickLabel = androidx.compose.ui.res.stringResource(
                    R.string.row_more),
                onLongClick = menu?.let { bring -> {
                    // Without cb.onMenu, onLongClick is null and the body offers only the tap.
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); bring(live) } },
                onClick = { cb.onFront(live) })
            .padding(start = if (wide) 19.dp else 15.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The crumb is shown only on wide layouts; the phone keeps the title alone.
            val titleLine = @Composable {
                // Reports bounds on every layout pass, in window coordinates, the same space
                // RunningCard uses for its landing rect.
                Text(live.title,
                    Modifier.onGloballyPositioned { onTitleBounds?.invoke(it.boundsInWindow()) },
                    colors.ink, style = type.body)
            }
            Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                // The crumb is shown only on wide layouts and only when the Live has one, joined
                // with " / ".
                if (wide && live.crumb.isNotEmpty())
                    CrumbThenTitle({
                        Text(live.crumb.joinToString(" / "), color = colors.ink3, style = type.body)
                    }, titleLine)
                else titleLine()
            }
            // Tabular lining digits for the clock.
            Text(clock, Modifier.padding(start = 12.dp).widthIn(min = 58.dp), colors.ink2,
                style = type.body.copy(fontFeatureSettings = "tnum, lnum"),
                textAlign = TextAlign.End, softWrap = false, maxLines = 1)
        }
        // The trailing menu button exists only on wide layouts with a menu callback. Narrow
        // layouts rely on the long press.
        if (wide && menu != null) Box(Modifier.size(40.dp).pressClick(
            label = androidx.compose.ui.res.stringResource(
                R.string.row_more_for, live.title),
            pressScale = 0.92f) { menu(live) },
            contentAlignment = Alignment.Center) {
            Icon(TodayIcon.More, Modifier, colors.ink3, 16.dp)
        }
        // Tapping the running square completes this item without bringing it to the front.
        StartSquare(SquareState.RUNNING, live.title, Modifier.padding(end = 2.dp),
            onTap = { cb.onComplete(live) })
    }
    } }
}

/**
 * A parked task row. Tapping the row resumes the task; a long press opens
 * the row menu when one is given, and wide layouts also show a trailing
 * "more" button for it. A parked start square sits at the end of the row.
 * Wide rows are 44dp min-height, narrow rows 46dp. With [separator] a
 * hairline is drawn along the row's top edge.
 */
@Composable
internal fun ParkedRow(
    task: Task,
    callbacks: ParkedCallbacks,
    modifier: Modifier = Modifier,
    separator: Boolean = false,
) {
    val c = Today.colors
    val ctx = LocalContext.current
    val resources = ctx.resources
    val wide = isWide()
    val view = LocalView.current
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()

    // Without a menu callback there is no long press and no trailing menu button.
    val onMenu = callbacks.onMenu
    val label = stringResource(R.string.resume_aria, task.title)
    // Parked duration text from the task's stored seconds, via parkedText.
    val dur = parkedText(resources, task.seconds)

    // The row's clickable reads its long-press timing from this adjusted view configuration.
    val configuration = LocalViewConfiguration.current
    // Remembered per incoming configuration so the row's long press is recognised with the same
    // adjusted timing as the running rows.
    val menuConfiguration = remember(configuration) { withMenuPress(configuration) }

    CompositionLocalProvider(LocalViewConfiguration provides menuConfiguration) {
        Row(
            modifier = modifier
                .fillMaxWidth()
                .then(
                    if (!separator) {
                        Modifier
                    } else {
                        Modifier.drawBehind {
                            drawLine(
                                c.hair,
                                Offset(0f, 0.5.dp.toPx()),
                                Offset(size.width, 0.5.dp.toPx()),
                                1.dp.toPx(),
                            )
                        }
                    },
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val rowBase = Modifier
                .weight(1f)
                .heightIn(min = if (wide) 44.dp else 46.dp)
                .background(if (pressed) c.well else Color.Transparent)
                .semantics(mergeDescendants = false) {
                    // One description covers the resume label and the parked duration, so the row
                    // is announced as a single item.
                    contentDescription = "$label, $dur"
                }
                .combinedClickable(
                    interactionSource = interaction,
                    indication = null,
                    role = Role.Button,
                    onLongClickLabel = stringResource(R.string.row_more),
                    onLongClick = onMenu?.let { m ->
                        {
                            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                            // The menu receives the Task itself, unlike the running rows whose
                            // menu receives a Live.
                            m(task)
                        }
                    },
                    onClick = { callbacks.onResume(task) },
                )
                .padding(start = if (wide) 19.dp else 15.dp)

            Row(
                modifier = rowBase,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // ParkedRowTitle returns a composable function, which is invoked immediately here.
                val titleText: @Composable () -> Unit = {
                    ParkedRowTitle(task, c)()
                }
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // As in the running rows, the crumb line appears only on wide layouts when the
                    // task has a crumb.
                    if (wide && task.crumb.isNotEmpty()) {
                        CrumbThenTitle(
                            { ParkedRowMeta(task, c)() },
                            titleText,
                        )
                    } else {
                        titleText()
                    }
                }
                // The duration uses tabular lining digits in the meta style and ink3, a step
                // dimmer than a running row's clock.
                Text(
                    dur,
                    modifier = Modifier.padding(start = 12.dp),
                    color = c.ink3,
                    softWrap = false,
                    maxLines = 1,
                    style = Today.type.meta.copy(fontFeatureSettings = "tnum, lnum"),
                )
                if (wide && onMenu != null) {
                    Box(
                        Modifier
                            .size(40.dp)
                            .pressClick(
                                stringResource(R.string.row_more_for, task.title),
                                pressScale = 0.92f,
                            ) { onMenu(task) },
                        contentAlignment = Alignment.Center,
                    ) { Icon(TodayIcon.More, tint = c.ink3, size = 16.dp) }
                }
                // The parked square resumes the task, the same action as tapping the row body.
                StartSquare(
                    SquareState.PARKED,
                    task.title,
                    modifier = Modifier.padding(end = 2.dp),
                    onTap = { callbacks.onResume(task) },
                )
            }
        }
    }
}

/**
 * Zero or negative seconds use the parked_zero text. Under 60 seconds shows the less-than-a-minute
 * text, and anything longer shows floored whole minutes, both wrapped in parked_sum. For example,
 * 150 s becomes 2 minutes and 59 s becomes the under-a-minute text.
 */
fun parkedText(res: Resources, seconds: Long): String = when {
    seconds <= 0L -> res.getString(R.string.parked_zero)
    else -> {
        val dur = if (seconds >= 60) minutesText(res, (seconds / 60).toInt())
        else res.getString(R.string.lt1m)
        res.getString(R.string.parked_sum, dur)
    }
}

/** Меню припаркованной задачи. Подписи к «Продолжить» и пункт «Параллельно» есть
 *  только когда [live] идёт и не на паузе. */
@Composable
fun ParkedMenu(task: Task, live: Live?, onResume: () -> Unit, onAlongside: () -> Unit,
               onDetail: () -> Unit, onDone: () -> Unit, onDelete: () -> Unit, onClose: () -> Unit) {
    // running is null both when nothing runs and when the given Live is paused, so the subtitles
    // and the Alongside item react only to an active run.
    val running = live?.takeUnless { it.paused }
    BottomCard(task.title, onClose) {
        // Every item closes the sheet first and then runs its action.
        MenuItem(TodayIcon.Play, stringResource(R.string.resume), { onClose(); onResume() },
            subtitle = when {
                running == null -> null
                // Resuming while a rest timer runs ends the rest. Otherwise the subtitle says the
                // running item will be paused.
                running.isRestTimer -> stringResource(R.string.ends_rest)
                else -> stringResource(R.string.sub_pauses, running.title) })
        // Alongside is offered only when the running item is active, is not a rest timer and is
        // not auto.
        if (running != null && !running.isRestTimer && !running.auto)
            MenuItem(TodayIcon.Plus, stringResource(R.string.alongside), { onClose(); onAlongside() },
                subtitle = stringResource(R.string.sub_goes_on, running.title))
        MenuItem(TodayIcon.Review, stringResource(R.string.mi_detail), { onClose(); onDetail() })
        MenuItem(TodayIcon.Check, stringResource(R.string.done), { onClose(); onDone() })
        MenuItem(TodayIcon.Trash, stringResource(R.string.swipe_del), { onClose(); onDelete() })
    }
}

/** Меню ⋯ на идущей карточке: пункт «Перерыв»; подпись к нему — только для таймера. */
@Composable
fun CardMenu(live: Live, title: String, onBreak: () -> Unit, onClose: () -> Unit) {
    // Nothing is composed, not even the sheet, when restMenuOf returns null for this Live.
    val menu = restMenuOf(live) ?: return
    BottomCard(title, onClose) {
        // Only a TIMER menu gets a subtitle. An auto Live says it goes on, and any other says it
        // pauses.
        MenuItem(TodayIcon.Rest, stringResource(R.string.rest),
            { onClose(); onBreak() },
            subtitle = if (menu == RestMenu.TIMER)
                stringResource(if (live.auto) R.string.sub_goes_on else R.string.sub_pauses, title)
            else null)
    }
}

/**
 * 背景折叠行。折叠时显示「更多 N 项」与背景名列表,展开时显示收起文案。
 */
@Composable
private fun BackgroundFold(
    list: List<String>,
    expanded: Boolean,
    onClick: () -> Unit,
    hairline: Boolean,
) {
    val colors = Today.colors
    val wide = isWide()
    val resources = LocalContext.current.resources
    // The list is joined with a separator from resources, not a fixed string.
    val names = list.joinToString(resources.getString(R.string.bg_names_sep))
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = if (wide) 44.dp else 46.dp)
            .then(
                // 顶部发丝分隔线
                if (hairline) {
                    Modifier.drawBehind {
                        drawLine(
                            colors.hair,
                            Offset(0f, 0.5.dp.toPx()),
                            Offset(size.width, 0.5.dp.toPx()),
                            strokeWidth = 1.dp.toPx(),
                        )
                    }
                } else {
                    Modifier
                },
            )
            .clickable(
                onClickLabel = stringResource(if (expanded) R.string.bg_collapse else R.string.bg_expand),
                role = Role.Button,
                onClick = onClick,
            )
            .padding(start = if (wide) 19.dp else 15.dp, end = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The expanded fold reads as collapse. The collapsed fold shows the count of hidden rows,
        // with their names after it.
        val label = if (expanded) {
            stringResource(R.string.bg_collapse)
        } else {
            stringResource(R.string.more_n, list.size)
        }
        Text(
            label,
            color = if (expanded) colors.ink3 else colors.ink,
            maxLines = 1,
            style = Today.type.body.copy(fontSize = 13.5.sp),
        )
        // The names take the leftover width and ellipsize on one line. When expanded, a spacer
        // takes that width so the chevron stays at the end.
        if (!expanded) {
            Text(
                names,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp),
                color = colors.ink3,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = Today.type.meta,
            )
        } else {
            Spacer(Modifier.weight(1f))
        }
        // The chevron points up while expanded and down while collapsed.
        Icon(if (expanded) TodayIcon.Up else TodayIcon.Down, tint = colors.ink3, size = 16.dp)
    }
}

/** Rows a card group owns — the running set plus the parked set. */
@Composable
fun BackgroundRows(
    items: List<Live>,
    cb: LiveCallbacks,
    /** Whether the group is open: all rows show, with a row to close it; else rows past the cap
     *  collapse behind one summary row. */
    open: Boolean,
    /** Asked to open (true) or close (false) the collapsed group. */
    onOpenChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    isFirst: Boolean = true,
    /** Running-card title rects, reported as each row lays out;
     *  null where nothing consumes them. */
    rects: TitleRects? = null,
    /** Parked tasks hang in the same rows as the running set and count
     *  against the same cap. */
    parked: List<Task> = emptyList(),
    parkedCb: ParkedCallbacks = ParkedCallbacks(),
) {
    val colors = Today.colors
    // Running keys are remembered per item set; parked keys follow them.
    val keys = remember(items) { cardKeys(items) } + parked.map { "park-${it.id}" }
    // Running rows precede parked.
    val hung = items.map<Live, Hung>(Hung::Run) + parked.map(Hung::Park)
    // cap.rows holds the hung indices to draw, and cap.more holds the indices folded behind the
    // summary row.
    val cap = capped(hung.indices.toList(), BACKGROUND_ROWS, open)
    // Hairline borders drawn behind the rows; the top one only when not first.
    val drawn = modifier.fillMaxWidth().background(colors.surface).drawBehind {
        // Lines use a 1dp stroke inset by half its width, so each edge stays fully inside the
        // group's bounds.
        val sw = 1.dp.toPx()
        val half = sw / 2
        // The top edge is skipped for the first group. The sides and bottom are always drawn.
        if (!isFirst)
            drawLine(colors.hair2, Offset(0f, half), Offset(size.width, half), sw)
        drawLine(colors.hair2, Offset(half, 0f), Offset(half, size.height), sw)
        drawLine(colors.hair2, Offset(size.width - half, 0f), Offset(size.width - half, size.height), sw)
        drawLine(colors.hair2, Offset(0f, size.height - half), Offset(size.width, size.height - half), sw)
    }
    Column(drawn) {
        // i counts visible rows, so the first visible row has no hairline and each one after it
        // gets one.
        cap.rows.forEachIndexed { i, idx ->
            // Each row is keyed by its card key so it composes into its own subtree.
            key(keys[idx]) {
                // Rows are keyed by card key, so moving between positions keeps each row's own
                // state, including its pressed state and its dispose hook below.
                when (val h = hung[idx]) {
                    is Hung.Run -> {
                        val item = h.live
                        // When a running row leaves composition, for example when it is folded
                        // away or removed, its title rect is dropped so a later flight cannot
                        // start from a row that is no longer on screen.
                        rects?.let { r -> DisposableEffect(keys[idx]) { onDispose { r.forget(liveKey(item)) } } }
                        // With no TitleRects, no bounds callback is passed and the row skips
                        // reporting.
                        val onRect: ((Rect) -> Unit)? = rects?.let { r ->
                            { rect -> r.record(liveKey(item), rect) }
                        }
                        // Running rows take the shared LiveCallbacks, while parked rows below take
                        // the separate ParkedCallbacks.
                        BackgroundRow(item, cb, separator = i > 0, onTitleBounds = onRect)
                    }
                    is Hung.Park -> ParkedRow(h.task, parkedCb, separator = i > 0)
                }
            }
        }
        // Maps a hung index to its title for the fold's name list. It is remembered per hung list.
        val titleAt: (Int) -> String = remember(hung) {
            { i ->
                when (val h = hung[i]) {
                    is Hung.Run -> h.live.title
                    is Hung.Park -> h.task.title
                }
            }
        }
        // While some rows are folded away, a collapsed summary row offers to open the group.
        if (cap.more.isNotEmpty())
            BackgroundFold(cap.more.map(titleAt), false, { onOpenChange(true) }, true)
        else if (open && hung.size > BACKGROUND_ROWS)
            BackgroundFold(emptyList(), true, { onOpenChange(false) }, true)
    }
}

/**
 * Bottom sheet of actions for a background running Live: bring to front, pause, undo, detail and
 * complete. Each action closes the sheet first.
 */
@Composable
fun BackgroundMenu(live: Live, cb: LiveCallbacks, onClose: () -> Unit) {
    // now feeds the undo subtitle's minute count.
    val now = rememberNow()
    // Detail is only offered for real tasks, not for rest timers
    val detail = cb.onDetail.takeIf { !live.isRestTimer && live.taskId.isNotEmpty() }
    // The detail item above needs onDetail, a Live that is not a rest timer, and a non-empty
    // taskId.
    BottomCard(title = live.title, onDismiss = onClose) {
        MenuItem(TodayIcon.Front, stringResource(R.string.to_front), remember(onClose, cb, live) { { onClose(); cb.onFront(live) } })
        MenuItem(TodayIcon.Pause, stringResource(R.string.pause), remember(onClose, cb, live) { { onClose(); cb.onPause(live) } })
        if (undoable(live)) {
            // Whole minutes since the start, floored, with a floor of 1. For example, 150 000 ms
            // gives 2, and 20 s gives 0, which becomes 1.
            val mins = ((now - (live.startedAt ?: now)) / 60_000L).toInt().coerceAtLeast(1)
            // Undo uses the same undoable rule as the card's undo glyph, so it only appears for a
            // started Live that is not paused.
            MenuItem(TodayIcon.Undo, stringResource(R.string.undo_start), remember(onClose, cb, live) { { onClose(); cb.onUndo(live) } },
                subtitle = stringResource(R.string.undo_sub, mins))
        }
        if (detail != null) MenuItem(TodayIcon.Review, stringResource(R.string.mi_detail), remember(onClose, detail, live) { { onClose(); detail(live) } })
        // The complete item is labelled Finish step while a stepped Live has more steps, and Done
        // otherwise.
        MenuItem(TodayIcon.Check, completeName(live), remember(onClose, cb, live) { { onClose(); cb.onComplete(live) } })
    }
}

/**
 * One sheet row with an 18dp icon, a one-line label and an optional one-line subtitle. The whole
 * row, at least 54dp tall, is the press target.
 */
@Composable
private fun MenuItem(icon: TodayIcon, label: String, onClick: () -> Unit, subtitle: String? = null) {
    val c = Today.colors
    Row(
        Modifier.fillMaxWidth().heightIn(min = 54.dp).pressClick(onClick = onClick)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, tint = c.ink2, size = 18.dp)
        Column(Modifier.padding(start = 14.dp)) {
            Text(label, style = Today.type.task, color = c.ink, maxLines = 1)
            if (subtitle != null) Text(subtitle, style = Today.type.meta, color = c.ink3, maxLines = 1)
        }
    }
}

// One row hinting at the next step: its breadcrumb, its title and a square to start it.
@Composable
@Suppress("FunctionName")
fun NextHint(step: NextStep, onStart: () -> Unit, onClose: (() -> Unit)?, modifier: Modifier = Modifier) {
    val c = Today.colors
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .padding(start = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The crumb is joined with " › " and ends with a trailing " ›", so it leads into the
        // title. It is omitted when empty.
        if (step.crumb.isNotEmpty()) {
            Text(
                step.crumb.joinToString(" › ") + " ›",
                Modifier.padding(end = 6.dp),
                color = c.ink3,
                style = Today.type.meta,
                maxLines = 1,
            )
        }
        // The title takes the leftover width and ellipsizes, so the start square is never pushed
        // off the row.
        Text(
            stringResource(R.string.next_hint, step.title),
            Modifier.weight(1f),
            color = c.ink,
            style = Today.type.task,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Tapping the square starts the step. A long press calls onClose, and with a null onClose
        // the square is given no long-press action.
        StartSquare(SquareState.TODO, step.title, onTap = onStart, onLongPress = onClose)
    }
}

// Each choice closes the menu before acting.
@Composable
@Suppress("FunctionName")
fun StartMenu(
    title: String,
    frontTitle: String,
    onSwitch: () -> Unit,
    onAlongside: () -> Unit,
    onClose: () -> Unit,
) {
    BottomCard(title, onDismiss = onClose) {
        // Switching is drawn as the filled ink button and going alongside as the outlined one.
        // Both labels name the front item.
        InkButton(
            stringResource(R.string.menu_switch, frontTitle),
            Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            onClick = remember(onClose, onSwitch) {
                {
                    onClose()
                    onSwitch()
                }
            },
        )
        LineButton(
            stringResource(R.string.menu_alongside, frontTitle),
            Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            onClick = remember(onClose, onAlongside) {
                {
                    onClose()
                    onAlongside()
                }
            },
        )
    }
}

/**
 * Confirms dropping an undo. Dismissing the sheet counts as keep, since onDismiss is onKeep.
 */
@Composable
@Suppress("FunctionName")
fun UndoConfirm(count: Int, onDrop: () -> Unit, onKeep: () -> Unit) {
    BottomCard(stringResource(R.string.undo_ask, count), onDismiss = onKeep) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // keep is drawn as a line button, drop as ink
            LineButton(stringResource(R.string.undo_keep), Modifier.weight(1f), onClick = onKeep)
            // Both buttons share the row width equally with an 8dp gap.
            InkButton(stringResource(R.string.undo_drop), Modifier.weight(1f), onClick = onDrop)
        }
    }
}

/**
 * Full-screen view of the running Live. A tap anywhere, or back, closes it. A long press opens the
 * card menu when restMenuOf gives one and onCardMenu is set. alsoRunning counts the other running
 * items for the footer.
 */
@Composable
fun FocusScreen(live: Live, cb: LiveCallbacks, onClose: () -> Unit, alsoRunning: Int = 0) {
    val accent = Today.colors
    val tick = rememberNow()
    val c = LocalContext.current
    val res = c.resources
    val view = LocalView.current
    // Back closes the focus view before any outer back handling runs.
    BackHandler(onBack = onClose)
    // The same button list as the front card, so both surfaces offer the same actions.
    val acts = cardButtons(live, cb)
    val a11y = stringResource(R.string.focus_enter)
    // The long press and its label both exist only when a rest menu applies and a card-menu
    // callback is set.
    val menu = restMenuOf(live)?.let { cb.onCardMenu }
    val contentMaxW = ContentMax
    Box(
        Modifier
            .fillMaxSize()
            .background(accent.surface)
            .semantics { paneTitle = a11y }
            .combinedClickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClickLabel = stringResource(R.string.back),
                onClick = onClose,
                onLongClickLabel = menu?.let { stringResource(R.string.row_more) },
                onLongClick = menu?.let {
                    {
                        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                        it(live)
                    }
                },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The fill covers the whole screen with no inset, since this view draws no border.
        ChargeFill(
            progress = live.chargeAt(tick),
            isHalfMode = live.isBreak || live.isRestTimer,
            animateDisabled = live.paused,
            modifier = Modifier.matchParentSize(),
        )
        // Content is centred and capped at ContentMax wide, and kept inside the safe drawing area
        // plus 28dp on each side.
        Column(
            Modifier
                .align(Alignment.Center)
                .widthIn(max = contentMaxW)
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            Text(phaseText(live, tick), color = accent.ink3,
                style = Today.type.meta.copy(fontSize = Today.type.body.fontSize))
            // Title opens the detail dialog and is marked as the screen's heading.
            val zoneTitle = liveTitle(res, live)
            // The title always comes from liveTitle, unlike the card, and is drawn 1.2 times the
            // running size. Opening the detail closes focus first.
            Text(zoneTitle,
                modifier = Modifier.padding(top = 12.dp).detailTap(
                    live, cb,
                    stringResource(R.string.det_open_aria, live.title),
                    onClose
                ).semantics { heading() },
                color = if (live.paused) accent.ink2 else accent.ink,
                style = Today.type.running.let { it.copy(fontSize = it.fontSize * 1.20f, lineHeight = it.lineHeight * 1.20f) })
            // Longer clock texts take the compact clock style; paused dims to ink3, resting to ink2.
            val clock = clockText(live, tick)
            // For example, "25:00" is 5 characters and takes clockFull, while "1:05:00" is 7 and
            // takes the compact clock style.
            val clockStyle = if (clock.length > 6) Today.type.clock else Today.type.clockFull
            Text(
                clock,
                Modifier.padding(top = 20.dp),
                color = if (live.paused) accent.ink3 else if (live.isRestTimer) accent.ink2 else accent.ink,
                style = clockStyle,
                maxLines = 1, softWrap = false
            )
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 28.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
            ) {
                // The undo glyph follows the same undoable rule and -11dp alignment as the front
                // card.
                if (undoable(live)) UndoIcon({ cb.onUndo(live) }, Modifier.offset(x = -11.dp))
                Spacer(Modifier.weight(1f))
                acts.forEachIndexed { i, b ->
                    if (i > 0) Spacer(Modifier.width(8.dp))
                    IconAction(b.icon, b.name, filled = b.primary, enabled = b.ready, onClick = b.onClick)
                }
            }
            // A 56dp spacer under the actions lifts the centred block above the true centre.
            Spacer(Modifier.size(56.dp))
        }
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .safeDrawingPadding()
                .padding(bottom = 20.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The also-running line appears only when other items are running. The focus hint is
            // always shown.
            if (alsoRunning > 0) {
                Text(
                    stringResource(R.string.also_running, alsoRunning),
                    Modifier.padding(bottom = 6.dp),
                    color = accent.ink2, style = Today.type.meta
                )
            }
            Text(stringResource(R.string.focus_hint), color = accent.ink3, style = Today.type.meta)
        }
    }
}

/**
 * Card shown when nothing is running. It counts up from idleSinceMs and is announced as a single
 * item.
 */
@Composable
fun IdleCard(idleSinceMs: Long, modifier: Modifier = Modifier) {
    val c = Today.colors
    val now = rememberNow()
    val ctx = LocalContext.current
    // One since text serves both the visible third line and the merged accessibility label.
    val since = idleSinceText(ctx.resources, idleSinceMs, now)
    val ariaLabel = stringResource(R.string.idle_aria, since)
    Column(
        modifier
            .fillMaxWidth()
            .background(c.surface)
            .border(1.dp, c.hair2)
            .semantics(mergeDescendants = true) { contentDescription = ariaLabel }
            .padding(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 14.dp),
    ) {
        Text(
            stringResource(R.string.idle_title),
            style = Today.type.body.copy(fontSize = 14.sp),
            color = c.ink2,
        )
        // Elapsed whole seconds, clamped at 0 so a start time in the future shows zero. For
        // example, 125 000 ms gives 125 seconds for mmss.
        Text(
            mmss(((now - idleSinceMs) / 1000L).toInt().coerceAtLeast(0)),
            style = Today.type.clock.copy(fontSize = 40.sp, lineHeight = 44.sp),
            color = c.ink2,
            maxLines = 1,
            softWrap = false,
            modifier = Modifier.padding(top = 6.dp),
        )
        Text(
            since,
            style = Today.type.meta,
            color = c.ink3,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}

@Composable
fun RestOfferLine(
    durationSec: Int,
    onStart: () -> Unit,
    onSkip: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = Today.colors
    // Seconds are rounded to the nearest minute, with a floor of 1. For example, 90 s gives 1.5,
    // which rounds to 2, and 20 s rounds to 0, which becomes 1.
    val mins = Math.max(1, Math.round(durationSec / 60f))
    // A polite live region, so the offer is announced when it appears.
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .semantics { liveRegion = LiveRegionMode.Polite }
            .padding(start = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The question takes the leftover width on one line, so both buttons always stay visible.
        Text(
            stringResource(R.string.rest_offer_q, mins),
            style = Today.type.task,
            color = c.ink,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            modifier = Modifier.weight(1f),
        )
        InkButton(stringResource(R.string.rest_offer_yes), onClick = onStart, modifier = Modifier.padding(start = 8.dp))
        LineButton(stringResource(R.string.rest_offer_no), onClick = onSkip, modifier = Modifier.padding(start = 8.dp))
    }
}

// Readers of the boolean states the card's pieces observe.
private fun undoIconLambda13(atBreakpoint: State<Boolean>): Boolean {
    // Returns the state's current value.
    return atBreakpoint.value
}

private fun undoIconLambda14(atBreakpoint: State<Boolean>): Boolean {
    // Returns the state's current value, the same as undoIconLambda13.
    return atBreakpoint.value
}

private fun runningCardLambda28(titleRect: MutableState<Rect?>, it: Rect?) {
    // Stores the given rect, which may be null, into the mutable state.
    titleRect.value = it
}

private fun backgroundRowLambda62(cascadeKey: State<Boolean>): Boolean {
    // Returns the state's current value.
    return cascadeKey.value
}

private fun parkedRowLambda66(cascadeKey: State<Boolean>): Boolean {
    // Returns the state's current value.
    return cascadeKey.value
}

// Restart helpers: each re-invokes its composable with the same arguments.
@Composable
private fun backgroundFoldLambda84(origins: List<String>, opensBehindLeft: Boolean, onOpen: () -> Unit, exits: Boolean) {
    // Passes its arguments by position: origins as the name list, opensBehindLeft as expanded,
    // onOpen as the click and exits as hairline.
    BackgroundFold(origins, opensBehindLeft, onOpen, exits)
}

@Composable
private fun expandButtonLambda20(onClick: () -> Unit) {
    // Calls ExpandButton with the same click callback.
    ExpandButton(onClick)
}

@Composable
private fun crumbThenTitleLambda60(crumb: @Composable () -> Unit, titleRow: @Composable () -> Unit, modifier: Modifier) {
    // Passes the crumb, titleRow as the title slot, and the modifier unchanged.
    CrumbThenTitle(crumb, titleRow, modifier)
}

@Composable
private fun idleCardLambda76(value: Long, modifier: Modifier) {
    // value goes in as idleSinceMs.
    IdleCard(value, modifier)
}

@Composable
private fun restOfferLineLambda80(index: Int, onAccept: () -> Unit, onDecline: () -> Unit, modifier: Modifier) {
    // index goes in as durationSec, with onAccept and onDecline as the start and skip callbacks.
    RestOfferLine(index, onAccept, onDecline, modifier)
}

@Composable
private fun backgroundMenuLambda110(live: Live, callbacks: LiveCallbacks, onClose: () -> Unit) {
    // Calls BackgroundMenu with the same three arguments.
    BackgroundMenu(live, callbacks, onClose)
}

@Composable
private fun backgroundRowLambda64(live: Live, callbacks: LiveCallbacks, modifier: Modifier, flip: Boolean, onRect: (Rect) -> Unit) {
    // flip goes in as separator, and onRect as onTitleBounds.
    BackgroundRow(live, callbacks, modifier, flip, onRect)
}

@Composable
private fun backgroundRowsLambda105(liveAbove: List<Live>, callbacks: LiveCallbacks, cardShut: Boolean, dragOffset: (Boolean) -> Unit, swipeMod: Modifier, isThisRemoved: Boolean, cardPalette: TitleRects, parkedAbove: List<Task>, parkedCallbacks: ParkedCallbacks) {
    // By position: cardShut is open, dragOffset is onOpenChange, swipeMod is the modifier,
    // isThisRemoved is isFirst and cardPalette is rects. The parked list and callbacks follow.
    BackgroundRows(liveAbove, callbacks, cardShut, dragOffset, swipeMod, isThisRemoved, cardPalette, parkedAbove, parkedCallbacks)
}

@Composable
private fun cardMenuLambda71(live: Live, title: String, onBreak: () -> Unit, onClose: () -> Unit) {
    // Calls CardMenu with the same arguments.
    CardMenu(live, title, onBreak, onClose)
}

@Composable
private fun cardMenuLambda72(live: Live, title: String, onBreak: () -> Unit, onClose: () -> Unit) {
    // Calls CardMenu with the same arguments, the same as cardMenuLambda71.
    CardMenu(live, title, onBreak, onClose)
}

@Composable
private fun menuItemLambda108(icon: TodayIcon, label: String, onClick: () -> Unit, hint: String) {
    // hint goes in as the subtitle, and it is never null through this path.
    MenuItem(icon, label, onClick, hint)
}

@Composable
private fun nextHintLambda112(step: NextStep, onClick: () -> Unit, onDismiss: () -> Unit, modifier: Modifier) {
    // onDismiss goes in as NextHint's onClose, which becomes the start square's long-press action.
    NextHint(step, onClick, onDismiss, modifier)
}

@Composable
private fun parkedRowLambda68(onOpenDetail: Task, journal: ParkedCallbacks, accentMod: Modifier, exits: Boolean) {
    // By position: onOpenDetail is the task, journal the callbacks, accentMod the modifier and
    // exits the separator flag.
    ParkedRow(onOpenDetail, journal, accentMod, exits)
}

@Composable
private fun parkedMenuLambda70(task: Task, detail: Live, sink: () -> Unit, clone: () -> Unit, delegate: () -> Unit, breakdown: () -> Unit, notify: () -> Unit, openDetail: () -> Unit) {
    // By position: detail is the Live, sink onResume, clone onAlongside, delegate onDetail,
    // breakdown onDone, notify onDelete and openDetail onClose.
    ParkedMenu(task, detail, sink, clone, delegate, breakdown, notify, openDetail)
}

@Composable
private fun startMenuLambda113(goal: String, mention: String, swap: () -> Unit, delegate: () -> Unit, kill: () -> Unit) {
    // By position: goal is the title, mention frontTitle, swap onSwitch, delegate onAlongside and
    // kill onClose.
    StartMenu(goal, mention, swap, delegate, kill)
}

@Composable
private fun undoConfirmLambda114(cascadeKey: Int, onMove: () -> Unit, dismiss: () -> Unit) {
    // cascadeKey is the count, onMove onDrop and dismiss onKeep.
    UndoConfirm(cascadeKey, onMove, dismiss)
}

@Composable
private fun undoIconLambda18(onClick: () -> Unit, tint: Modifier) {
    // tint goes in as UndoIcon's modifier.
    UndoIcon(onClick, tint)
}

@Composable
private fun runningCardLambda54(live: Live, task: Task, callbacks: LiveCallbacks, modifier: Modifier, fly: TitleFly) {
    // Calls RunningCard with a non-null task and fly.
    RunningCard(live, task, callbacks, modifier, fly)
}

@Composable
private fun focusScreenLambda132(live: Live, callbacks: LiveCallbacks, onClose: () -> Unit, index: Int) {
    // index goes in as alsoRunning.
    FocusScreen(live, callbacks, onClose, index)
}
