package live.today.app.usage

/** A stretch of time `[start, end)` in epoch ms. */
data class Interval(val start: Long, val end: Long) {
    val millis: Long get() = end - start
}
