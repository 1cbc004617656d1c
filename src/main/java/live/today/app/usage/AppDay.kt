package live.today.app.usage

/** One package's foreground time over a day: its joined [spans], each one use. */
data class AppDay(val spans: List<Interval>) {
    val millis: Long get() = spans.sumOf { it.millis }
    val opens: Int get() = spans.size
    val firstUsed: Long? get() = spans.firstOrNull()?.start
    val lastUsed: Long? get() = spans.lastOrNull()?.end
}
