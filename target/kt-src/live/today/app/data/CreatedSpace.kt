package live.today.app.data

/**
 * Equality compares the token and the recovery codes, in list order.
 */
data class CreatedSpace(val token: String, val recoveryCodes: List<String>)
