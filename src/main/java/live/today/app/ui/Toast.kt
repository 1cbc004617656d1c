/*
 * Turns sync notices and typed failures into string resource ids and shows the current toast as an
 * animated bar with an optional undo action. noticeToast and messageFor only choose resources, and
 * ToastHost resolves them into text when it draws. The caller owns the current message and passes
 * it in as msg. ToastHost calls onDismiss after a timeout or an undo tap, and animates out once
 * msg becomes null. While it animates out, ToastHost draws a remembered copy of the last non-null
 * message.
 */
package live.today.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.delay
import live.today.app.R
import live.today.app.data.SyncNotice
import live.today.app.data.TodayException
import live.today.app.ui.components.pressClick
import live.today.app.ui.theme.Today

/**
 * Coded SyncNotice → resource-backed toast. Unknown codes fall back to
 * a rejected/superseded message carrying the notice text.
 */
fun noticeToast(n: SyncNotice): ToastMsg = when (n.code) {
    "not_running" -> ToastMsg(
        if (n.mutation == "timer.cancel") R.string.sync_not_running_undo
        else R.string.sync_not_running,
    )
    "start_undone" -> ToastMsg(R.string.sync_start_undone)
    "cycle" -> ToastMsg(R.string.sync_cycle)
    "timing_moved_on" -> ToastMsg(R.string.sync_late_start)
    "phase_moved_on" -> ToastMsg(R.string.sync_phase_moved_on)
    "deleted" -> ToastMsg(R.string.sync_deleted)
    "not_found" -> ToastMsg(R.string.sync_not_found)
    "already_recorded" -> ToastMsg(R.string.sync_already_recorded)
    "note_merged" -> ToastMsg(R.string.sync_note_merged)
    "not_undoable" -> ToastMsg(R.string.sync_not_undoable)
    else -> ToastMsg(
        if (n.rejected) R.string.sync_rejected else R.string.sync_superseded,
        args = listOf(n.message ?: n.code ?: ""),
    )
}

/** UI-layer translation of typed failures. */
fun messageFor(e: Throwable): Int = when (e) {
    is TodayException.Network -> R.string.err_network
    is TodayException.RateLimited -> R.string.err_rate
    is TodayException.SignupClosed -> R.string.err_closed
    is TodayException.InviteRequired -> R.string.err_invite_empty
    is TodayException.InviteInvalid -> R.string.err_invite_invalid
    is TodayException.BadServerAddress -> when (e.reason) {
        // This inner when has no else branch, so it compiles only while every Reason value is
        // listed; adding a Reason breaks the build until it is mapped here.
        TodayException.BadServerAddress.Reason.EMPTY -> R.string.err_server_empty
        TodayException.BadServerAddress.Reason.MALFORMED -> R.string.err_server_bad
        TodayException.BadServerAddress.Reason.HTTP_NOT_ALLOWED -> R.string.err_server_http
    }
    is TodayException.Unauthorized -> R.string.signed_out
    else -> R.string.err_generic
}

/**
 * Expects each new toast to carry a fresh id, because the id alone decides when the dismiss timer
 * restarts.
 */
@Composable
fun ToastHost(
    msg: ToastMsg?,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = Today.colors
    val res = LocalContext.current.resources
    // A plain one-slot array, not Compose state, so writing to it during composition never
    // triggers another recomposition.
    val shown = remember { arrayOfNulls<ToastMsg>(1) }
    // Saves the newest message so it can still be drawn after msg turns null.
    if (msg != null) shown[0] = msg
    // The effect is keyed on msg.id, so a new id restarts the timer and a recomposition with the
    // same id leaves it running. When msg becomes null, the effect leaves composition and the
    // pending dismiss is cancelled.
    if (msg != null) {
        // Auto-dismiss; toasts with an undo action stay up longer.
        LaunchedEffect(msg.id) {
            // Toasts with undo stay up for 5000 ms, and all others for 3200 ms.
            delay(if (msg.undo != null) 5000 else 3200)
            onDismiss()
        }
    }
    // Both enter and exit slide by half the bar's own height, combined with a fade.
    AnimatedVisibility(
        visible = msg != null,
        modifier = modifier,
        enter = fadeIn() + slideInVertically { it / 2 },
        exit = fadeOut() + slideOutVertically { it / 2 },
    ) {
        // AnimatedVisibility still runs this content during the exit animation, after msg has
        // become null, so the last shown message is drawn while it fades out.
        val msg = msg ?: shown[0] ?: return@AnimatedVisibility
        // The 12 dp horizontal padding comes before shadow and background, so the dark bar is
        // inset from the edges. The later 16 dp start padding sits inside the background.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp)
                .shadow(12.dp)
                .background(c.ink)
                .heightIn(min = 48.dp)
                .padding(start = 16.dp)
                .semantics { liveRegion = LiveRegionMode.Polite },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each LocalDate argument is formatted with dayTitle, and every other argument, such
            // as noticeToast's string, is passed through as is.
            val args = msg.args.map { if (it is LocalDate) dayTitle(res, it) else it }
            // A message with no args yields an empty vararg, and getString still formats it.
            val text = res.getString(msg.text, *args.toTypedArray())
            Text(
                text,
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = 12.dp),
                color = c.surface,
                style = Today.type.body,
            )
            // Tapping undo runs the action and dismisses at once instead of waiting for the timer.
            if (msg.undo != null) {
                Box(
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .pressClick { msg.undo.invoke(); onDismiss() }
                        .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        stringResource(R.string.undo),
                        color = c.surface,
                        style = Today.type.button,
                    )
                }
            } else {
                // Without an undo button, this 16 dp spacer keeps the text off the end edge,
                // matching the start padding.
                Box(Modifier.padding(end = 16.dp))
            }
        }
    }
}
