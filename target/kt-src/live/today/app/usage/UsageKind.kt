package live.today.app.usage

enum class UsageKind {
    /** aktivita přešla na popředí */
    RESUMED,
    /**
     * Screen, lock and power kinds share this enum with activity transitions.
     */
    PAUSED,
    STOPPED,
    SCREEN_ON,
    SCREEN_OFF,
    LOCKED,
    UNLOCKED,
    SHUTDOWN,
    STARTUP,
}
