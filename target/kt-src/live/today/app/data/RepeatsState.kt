package live.today.app.data

/** The repeating to-dos; loaded is false until they have been fetched. */
data class RepeatsState(val rules: List<RepeatRule>, val loaded: Boolean = true)
