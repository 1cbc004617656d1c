package live.today.app.usage

/** One edge of the screen-awake timeline (epoch ms). */
internal data class UseEdge(val at: Long, val kind: UseKind)
