package live.today.app.ui.today

import android.content.res.Resources
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import live.today.app.R
import live.today.app.data.Live
import live.today.app.data.RestMenu
import live.today.app.data.Task
import live.today.app.data.restMenuOf
import live.today.app.ui.minutesText
import live.today.app.ui.components.BottomCard
import live.today.app.ui.components.TodayIcon

fun parkedText(res: Resources, seconds: Long): String = when {
    seconds <= 0L -> res.getString(R.string.parked_zero)
    else -> {
        // Whole minutes, rounded down: 150 s gives 2 minutes; anything from 1 to 59 s shows the
        // under-a-minute text.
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
    // A paused live counts as nothing running, so no captions and no "Alongside" item.
    val running = live?.takeUnless { it.paused }
    BottomCard(task.title, onClose) {
        // The menu is closed before the action runs.
        MenuItem(TodayIcon.Play, stringResource(R.string.resume), { onClose(); onResume() },
            desc = when {
                running == null -> null
                running.isRestTimer -> stringResource(R.string.ends_rest)
                else -> stringResource(R.string.sub_pauses, running.title) })
        // "Alongside" is offered only for a running, non-rest, non-auto live.
        if (running != null && !running.isRestTimer && !running.auto)
            MenuItem(TodayIcon.Plus, stringResource(R.string.alongside), { onClose(); onAlongside() },
                desc = stringResource(R.string.sub_goes_on, running.title))
        MenuItem(TodayIcon.Review, stringResource(R.string.mi_detail), { onClose(); onDetail() })
        MenuItem(TodayIcon.Check, stringResource(R.string.done), { onClose(); onDone() })
        MenuItem(TodayIcon.Trash, stringResource(R.string.swipe_del), { onClose(); onDelete() })
    }
}

/** Меню ⋯ на идущей карточке: пункт «Перерыв»; подпись к нему — только для таймера. */
@Composable
fun CardMenu(live: Live, title: String, onBreak: () -> Unit, onClose: () -> Unit) {
    // When restMenuOf gives null, nothing is drawn, not even an empty card.
    val menu = restMenuOf(live) ?: return
    BottomCard(title, onClose) {
        MenuItem(TodayIcon.Rest, stringResource(R.string.rest),
            { onClose(); onBreak() },
            desc = if (menu == RestMenu.TIMER)
                stringResource(if (live.auto) R.string.sub_goes_on else R.string.sub_pauses, title)
            else null)
    }
}
