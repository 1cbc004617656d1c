package live.today.app.usage

/** A source of per-app foreground usage for the local day. */
interface UsageSource {
    /** True when this source can read usage data. */
    fun hasAccess(): Boolean

    /** Usage per app for the local day. */
    suspend fun today(): List<AppUsage>

    /**
     * The app list plus the total in-use time in one read. The default has no in-use total.
     */
    suspend fun snapshot(): UsageToday {
        // A null inUseMillis means no in-use total is known, not zero time in use.
        val apps = today()
        return UsageToday(apps, inUseMillis = null)
    }
}
