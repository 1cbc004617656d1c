package live.today.app.sync

/** Host-provided platform integrations. All default to no-ops so non-Android hosts ignore them. */
interface SyncHooks {
    /** Egress happened: refresh the foreground service / keep-alive heartbeat. */
    fun foreground() {}

    /** The reminder alarm set changed: re-arm it (schedule upcoming slots, cancel the rest). */
    fun reminders(alarms: List<ReminderAlarm>) {}

    /** A transient network/5xx error just scheduled a backoff: once the server answers again, kick an
     * out-of-band flush instead of waiting the remainder of the backoff plus a scheduler tick. */
    fun retryWhenOnline() {}

    /** No-op hooks, for non-Android hosts yet to wire them. */
    object None : SyncHooks
}
