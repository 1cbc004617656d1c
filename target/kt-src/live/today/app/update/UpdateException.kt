package live.today.app.update

/**
 * A release that cannot be fetched or cannot be trusted.
 */
sealed class UpdateException(message: String) : Exception(message) {
    /** The server refused the request with a 4xx status. */
    class Refused(val code: Int, message: String) : UpdateException(message)

    /** The manifest itself violates the format. */
    class BadManifest(message: String) : UpdateException(message)

    /** The APK does not match what the manifest promised. */
    class BadDownload(
        /** The promised hash. */
        val sha256: String,
        message: String,
    ) : UpdateException(message)
}
