package live.today.app

import live.today.app.data.TodayRepository

/**
 * The state of the session this install is in.
 */
sealed interface Session {

    /**
     * The session is not yet known; it carries no repository.
     */
    data object Loading : Session

    data object SignedOut : Session

    /** Signed in to [server], backed by [repo]. */
    data class Remote(val server: String, val repo: TodayRepository) : Session

    /** A demo session backed by [repo]. */
    data class Demo(val repo: TodayRepository) : Session
}
