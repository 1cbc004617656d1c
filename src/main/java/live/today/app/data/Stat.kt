package live.today.app.data

/** Generic result of a data load: the value, when it was loaded, and whether loading failed. */
data class Stat<T>(val value: T?, val at: Long? = null, val failed: Boolean = false)
