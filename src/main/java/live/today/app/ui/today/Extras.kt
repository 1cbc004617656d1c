package live.today.app.ui.today

/**
 * Bundles the extra values combined into the day state.
 */
private fun extras(
    todaySec: Long?,
    userDailySec: Int?,
    userWorkdays: Boolean,
): Triple<Long?, Int?, Boolean> = Triple(todaySec, userDailySec, userWorkdays)
