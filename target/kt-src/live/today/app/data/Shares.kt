package live.today.app.data

data class Shares(val seconds: Long, val work: Long, val rest: Long, val unrecorded: Long,
    val restAuto: Long = 0, val restMode: Boolean = false) {
    val recorded get() = work + rest
    /**
     * Returns 0 when seconds is zero or negative; otherwise rounds, e.g. 1 of 3 gives 33.
     */
    fun percent(part: Long) = if (seconds <= 0) 0 else Math.round(part * 100.0 / seconds).toInt()
}
