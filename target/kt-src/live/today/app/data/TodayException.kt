package live.today.app.data

/**
 * Outcome categories the UI branches on. Infra / connection details stay in the
 * concrete repositories; the ViewModels and screens only ever see these.
 */
sealed class TodayException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** No account, or the session was revoked. */
    class Unauthorized : TodayException("unauthorized")

    /** The account is valid but not allowed to do this. [apiCode] is the server's error code, if any. */
    class Forbidden(message: String = "forbidden", val apiCode: String? = null) : TodayException(message)

    /** Sign-up arrived without an invite code. */
    class InviteRequired : TodayException("invite required")

    /** Sign-up was rejected because the invite is invalid. */
    class InviteInvalid : TodayException("invite invalid")

    /** Sign-up is closed. */
    class SignupClosed : TodayException("signup closed")

    /** The server rate-limited the attempt; the caller should back off. */
    class RateLimited : TodayException("rate limited")

    /** A transport failure with no usable server response. */
    class Network(cause: Throwable) : TodayException("network", cause)

    /** The server returned an unexpected status. [apiCode] keeps the server's error code, if any. */
    class Server(val code: Int, message: String, val apiCode: String? = null) : TodayException(message)

    /** A lookup addressed nothing. */
    class NotFound(message: String = "not found") : TodayException(message)

    /** The server answered, but its reply could not be decoded. */
    class BadReply(cause: Throwable? = null) : TodayException("unreadable reply", cause)

    /** A server address that was refused before any request is made, with the [reason] why. */
    class BadServerAddress(val reason: Reason) : TodayException("bad server address: $reason") {
        /**
         * The chosen constant is spliced into the exception message by name, so renaming a
         * constant also changes the message text that reaches logs. Callers that need to show the
         * user why an address was refused should branch on the reason rather than parse the
         * message.
         */
        enum class Reason {
            /** Blank address. */
            EMPTY,

            /** The address could not be parsed as a server address. */
            MALFORMED,

            /** Plain `http` is not allowed. */
            HTTP_NOT_ALLOWED,
        }
    }
}
