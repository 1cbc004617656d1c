package live.today.app.usage

/** One screen-awake span: open (`end == null`) while it has not ended. */
data class UseSpan(val start: Long, val end: Long?)
