package live.today.app.data

/**
 * The main action on offer; the last step has its own value apart from FINISH_STEP.
 */
enum class Primary { END_BREAK, END_REST, FINISH_STEP, FINISH_LAST_STEP, DONE }
