package live.today.app.data

/**
 * Equality needs both fields, so the same token on another server is a different value.
 */
data class Credentials(val server: String, val token: String)
