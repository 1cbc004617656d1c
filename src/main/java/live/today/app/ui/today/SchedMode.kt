package live.today.app.ui.today

/** Which schedule layout is active: the List or the Grid. */
enum class SchedMode { LIST, GRID }
