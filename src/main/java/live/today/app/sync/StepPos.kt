package live.today.app.sync

/** A step's position: index, step count, and whether more steps follow. */
internal data class StepPos(
    val index: Int,
    val total: Int,
    val hasNext: Boolean,
)
