package live.today.app.ui.repeats

/** Display state of a single cell in a repeat rule's row. */
internal enum class RepeatCell { DONE, MISS, TODO, OFF }
