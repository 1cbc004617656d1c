package live.today.app.data

/**
 * The invite-code character set/length, used for client-side input validation.
 */
object InviteCode {
    const val ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
    const val LENGTH = 10

    /** Normalize a typed code (uppercase, strip spaces/dashes) and reject it if malformed. */
    fun normalize(typed: String): String? {
        // Uppercasing first lets lowercase input pass; e.g. "abcd-efgh 23" becomes "ABCDEFGH23".
        val clean = typed.uppercase().filter { !it.isWhitespace() && it != '-' }
        if (clean.length != LENGTH || clean.any { it !in ALPHABET }) return null
        return clean
    }
}
