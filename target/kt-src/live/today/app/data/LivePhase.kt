package live.today.app.data

/**
 * BREAK is treated as a pomodoro break (isBreak) only in POMODORO mode.
 */
enum class LivePhase {
    WORK,
    BREAK,
}
