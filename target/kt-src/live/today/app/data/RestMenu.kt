package live.today.app.data

/**
 * The two kinds of rest offered: a POMODORO or a TIMER.
 */
enum class RestMenu { POMODORO, TIMER }
