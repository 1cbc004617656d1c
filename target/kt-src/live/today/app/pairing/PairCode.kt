package live.today.app.pairing

/**
 * Reads a six-digit pairing code out of scanned or typed text.
 *
 * One number, three wrappings:
 *   #pair=847291        from a URL / QR
 *   847291              typed on the phone
 *   847 291             grouped for reading
 */
object PairCode {

    /**
     * The lookahead rejects longer digit runs, so "#pair=8472915" gives no code rather than its
     * first six digits.
     */
    private val inUrl = Regex("""[#?&]pair=(\d{6})(?!\d)""")
    private val bare = Regex("""^\s*(\d{3})\s?(\d{3})\s*$""")

    /** The code inside `text`, or null when there isn't one. */
    fun parse(text: String): String? {
        inUrl.find(text)?.let { return it.groupValues[1] }
        // The bare form must fill the whole text, with at most one space between halves, so "847
        // 291" becomes "847291".
        bare.find(text)?.let { return it.groupValues[1] + it.groupValues[2] }
        return null
    }

    /** A URL under `server` carrying the code in its fragment. */
    fun url(server: String, code: String): String =
        server.trimEnd('/') + "/#pair=" + code
}
