package live.today.app.usage

/** One read: the foreground list and the in-use total. */
data class UsageToday(val apps: List<AppUsage>, val inUseMillis: Long?)
