package live.today.app.data

enum class LiveMode {
    /** обратный: baseSeconds — остаток; после 00:00 уходит в минус */
    POMODORO,
    /**
     * STOPWATCH and STEP count up. Without restTarget, their wheel charge follows the hour.
     */
    STOPWATCH,
    STEP,
}
