package live.today.app.ui.detail

/**
 * A reminder is exactly one of: minutes before, a fixed moment, or off.
 */
sealed interface Remind {
    data class Before(val minutes: Int) : Remind
    /** A specific moment (date + time), in milliseconds. */
    data class At(val atMs: Long) : Remind
    data object Off : Remind
}
