package live.today.app.data

/** A task named by id and title, e.g. the work either side of a [Gap]. */
data class TaskRef(val id: String, val title: String)
