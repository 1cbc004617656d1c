package live.today.app.ui.today

/** Bundles the four extra values into one [TodayViewModel.Extras]. */
internal fun extrasOf(
    todayPomodoros: Long?, totalPomodoros: Int?, wentToBedYesterday: Boolean, lastMood: String?,
) = TodayViewModel.Extras(
    todayPomodoros = todayPomodoros, totalPomodoros = totalPomodoros,
    wentToBedYesterday = wentToBedYesterday, lastMood = lastMood,
)
