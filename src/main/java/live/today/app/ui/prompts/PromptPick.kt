/*
 * Shows a bottom sheet listing the user's outstanding tasks so that a prompt's action can be
 * applied to one of them. PromptPickRoute collects the repository's day state for the clock's date
 * into rows and passes them, with a busy flag, to PromptPickSheet for display. Picking a row sets
 * busy and calls actPrompt. On success it cancels the prompt's notification, shows a toast and
 * closes. On failure it clears busy, then either closes as already handled or shows an error
 * toast.
 */
package live.today.app.ui.prompts

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import live.today.app.R
import live.today.app.core.Clock
import live.today.app.data.TodayException
import live.today.app.data.TodayRepository
import live.today.app.prompts.PromptLaunch
import live.today.app.prompts.PromptNotifier
import live.today.app.ui.ToastMsg
import live.today.app.ui.components.BottomCard
import live.today.app.ui.components.Hairline
import live.today.app.ui.components.pressClick
import live.today.app.ui.messageFor
import live.today.app.ui.theme.Today

/**
 * Null rows render nothing inside the card, while still loading. An empty list shows a message.
 * Otherwise the rows form a scrollable list capped at 360dp. While busy, the list is drawn at half
 * alpha and each row's pressClick gets enabled = false.
 */
@Composable
fun PromptPickSheet(title: String, rows: List<PickRow>?, busy: Boolean, onPick: (String) -> Unit, onClose: () -> Unit) {
    val t = Today.colors
    BottomCard(title = title, onDismiss = onClose) {
        when {
            rows == null -> Unit
            rows.isEmpty() -> Text(stringResource(R.string.prompt_pick_empty), color = t.ink3,
                style = Today.type.body, modifier = Modifier.padding(vertical = 14.dp))
            else -> Column(Modifier.fillMaxWidth().heightIn(max = 360.dp).padding(top = 4.dp)
                .verticalScroll(rememberScrollState()).alpha(if (busy) 0.5f else 1f)) {
                rows.forEachIndexed { i, row ->
                    Row(Modifier.fillMaxWidth().heightIn(min = 52.dp).pressClick(enabled = !busy) { onPick(row.id) },
                        verticalAlignment = Alignment.CenterVertically) {
                        Text(row.title, color = t.ink, style = Today.type.task, maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f).padding(vertical = 8.dp))
                        row.meta?.let { Text(it, color = t.ink3, style = Today.type.meta,
                            modifier = Modifier.padding(start = 12.dp)) }
                    }
                    // A divider is drawn only between rows. With three rows, i = 0 and 1 get one,
                    // and i = 2 (lastIndex) does not.
                    if (i < rows.lastIndex) Hairline(color = t.hair)
                }
            }
        }
    }
}

@Composable
fun PromptPickRoute(pick: PromptLaunch.Pick, repo: TodayRepository, clock: Clock,
                    onToast: (ToastMsg) -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Outstanding = not-done tasks (overdue + today), one row per task id.
    var rows by remember(pick.id) { mutableStateOf<List<PickRow>?>(null) }
    var busy by remember(pick.id) { mutableStateOf(false) }

    // Collection restarts when pick.id changes and stops when the composable leaves. Each emission
    // replaces rows, and rows are kept null until st.loaded is true.
    LaunchedEffect(pick.id) {
        // Overdue tasks come before today's tasks. distinctBy keeps the first occurrence, so a
        // task present in both lists appears once, in its overdue position.
        repo.day(clock.today()).collect { st ->
            rows = if (!st.loaded) null else (st.overdue + st.tasks).filter { !it.isDone }
                .distinctBy { it.id }.map { t -> PickRow(t.id, t.title, t.time) }
        }
    }

    // A blank pick.title falls back to the default title resource.
    PromptPickSheet(
        title = pick.title.ifBlank { stringResource(R.string.prompt_pick_title) },
        rows = rows,
        busy = busy,
        onPick = { taskId ->
            busy = true
            scope.launch {
                try {
                    // The returned r.result is passed unchanged as the toast's argument.
                    val r = repo.actPrompt(pick.id, pick.action, taskId)
                    PromptNotifier.cancel(context, pick.id)
                    onToast(ToastMsg(R.string.prompt_verbatim, listOf(r.result)))
                    onClose()
                } catch (e: live.today.app.data.TodayException) {
                    // busy is cleared first so the list becomes pressable again if the sheet stays
                    // open.
                    busy = false
                    // NotFound, or a Server error with code 409, is treated as the prompt already
                    // being handled. The notification is cancelled and the sheet closes. Other
                    // errors keep the sheet open, and Network errors get the offline message.
                    if (e is live.today.app.data.TodayException.NotFound ||
                        (e is live.today.app.data.TodayException.Server && e.code == 409)) {
                        PromptNotifier.cancel(context, pick.id)
                        onToast(ToastMsg(R.string.prompt_handled)); onClose()
                    } else {
                        onToast(ToastMsg(if (e is live.today.app.data.TodayException.Network)
                            R.string.prompt_offline else messageFor(e)))
                    }
                }
            }
        },
        onClose = onClose,
    )
}
