package live.today.app.ui.today

/** One animation frame of the composer's move to its slot: its offset ([dx], [dy]) and its
 *  [scale]. */
data class FlyFrame(
    val dx: Float,
    val dy: Float,
    val scale: Float,
)
