package live.today.app.ui.today

import live.today.app.ui.components.TodayIcon

/** One of the glass card's controls: its [icon] and [name], whether it is drawn [solid],
 *  whether it is [enabled], and the [onClick] action. */
internal class CardButton(
    val icon: TodayIcon,
    val name: String,
    val solid: Boolean,
    val enabled: Boolean = true,
    val onClick: () -> Unit,
)
