package live.today.app.data

/**
 * Only two spans; an exhaustive when needs both cases.
 */
enum class Span { WEEK, MONTH }
