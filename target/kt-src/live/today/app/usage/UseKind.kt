package live.today.app.usage

/**
 * Kinds of [UseEdge]; screen and keyguard edges come as separate pairs.
 */
internal enum class UseKind {
    /** The screen came on. */
    SCREEN_ON,

    /** The screen went off. */
    SCREEN_OFF,

    /** The keyguard came up. */
    LOCKED,

    /** The keyguard came down. */
    UNLOCKED,
}
