package live.today.app.data

/**
 * SIGNED_OUT is its own state, apart from OFFLINE, so callers must handle both.
 */
enum class RepoStatus { ONLINE, OFFLINE, SIGNED_OUT }
