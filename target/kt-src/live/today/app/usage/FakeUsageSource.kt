package live.today.app.usage

/** Ukázková data. */
class FakeUsageSource(private val access: Boolean = true) : UsageSource {
    /**
     * Reports the constructor flag, so a missing access permission can be simulated.
     */
    override fun hasAccess() = access

    /**
     * Fixed sample apps; opens, times and spans keep their defaults.
     */
    override suspend fun today(): List<AppUsage> = listOf(
        AppUsage("com.tencent.mm", "微信", 74 * 60_000L),
        AppUsage("com.ss.android.ugc.aweme", "抖音", 52 * 60_000L),
        AppUsage("live.today.app", "Today", 31 * 60_000L),
        AppUsage("com.xingin.xhs", "小红书", 23 * 60_000L),
        AppUsage("com.android.chrome", "Chrome", 12 * 60_000L),
        AppUsage("com.netease.cloudmusic", "网易云音乐", 6 * 60_000L),
    )

    /**
     * The total is set on its own rather than summed from the apps.
     */
    override suspend fun snapshot(): UsageToday = UsageToday(today(), 185 * 60_000L)
}
