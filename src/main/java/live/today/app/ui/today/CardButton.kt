package live.today.app.ui.today

import live.today.app.ui.components.TodayIcon

/** One of the glass card's controls: its [icon] and [name], whether it is drawn solid ([primary]),
 *  whether it is enabled ([ready]), and the [onClick] action. */
internal class CardButton(
    val icon: TodayIcon,
    val name: String,
    val primary: Boolean,
    val ready: Boolean = true,
    val onClick: () -> Unit,
)
