package live.today.app.ui.today

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import live.today.app.R
import live.today.app.data.Live
import live.today.app.ui.components.BottomCard
import live.today.app.ui.components.Icon
import live.today.app.ui.components.TodayIcon
import live.today.app.ui.components.pressClick
import live.today.app.ui.components.rememberNow
import live.today.app.ui.theme.Today

@Composable
fun BackgroundMenu(live: Live, cb: LiveCallbacks, onClose: () -> Unit) {
    val now = rememberNow()
    // Detail is only offered for real tasks, not for rest timers
    val detail = cb.onDetail.takeIf { !live.isRestTimer() && live.taskId.isNotEmpty() }
    BottomCard(title = live.title, onClose = onClose) {
        // Each action closes the menu before running its callback. The lambda is remembered on its
        // inputs, so it keeps the same instance across recompositions until onClose, cb or live
        // change.
        MenuItem(TodayIcon.Front, stringResource(R.string.to_front), remember(onClose, cb, live) { { onClose(); cb.onFront(live) } })
        MenuItem(TodayIcon.Pause, stringResource(R.string.pause), remember(onClose, cb, live) { { onClose(); cb.onPause(live) } })
        if (undoable(live)) {
            // Whole elapsed minutes, rounded down and never below 1; a missing startedAt counts as
            // zero elapsed and so shows 1. Example: 150_000 ms since start gives 2.
            val mins = ((now - (live.startedAt ?: now)) / 60_000L).toInt().coerceAtLeast(1)
            MenuItem(TodayIcon.Undo, stringResource(R.string.undo_start), remember(onClose, cb, live) { { onClose(); cb.onUndo(live) } },
                subtitle = stringResource(R.string.undo_sub, mins))
        }
        // Keyed on detail rather than cb, since detail is null whenever this item is hidden.
        if (detail != null) MenuItem(TodayIcon.Review, stringResource(R.string.mi_detail), remember(onClose, detail, live) { { onClose(); detail(live) } })
        MenuItem(TodayIcon.Check, completeName(live), remember(onClose, cb, live) { { onClose(); cb.onComplete(live) } })
    }
}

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
