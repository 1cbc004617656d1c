package live.today.app.data.local

import live.today.app.data.TodayException.BadServerAddress
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** The one form a server address is stored and called in: scheme, host, port, path, no trailing slash. */
object ServerAddress {
    /**
     * Trims [raw], reads an address without a scheme as https and drops a trailing slash, so
     * " Today.Example/ " gives "https://today.example".
     *
     * @throws BadServerAddress EMPTY for a blank address, HTTP_NOT_ALLOWED for plain http unless
     * [allowHttp], MALFORMED for anything that is no http(s) URL.
     */
    fun normalize(raw: String, allowHttp: Boolean): String {
        val s = raw.trim()
        if (s.isEmpty()) throw BadServerAddress(BadServerAddress.Reason.EMPTY)
        val url = (if ("://" in s) s else "https://$s").toHttpUrlOrNull()
            ?: throw BadServerAddress(BadServerAddress.Reason.MALFORMED)
        if (!url.isHttps && !allowHttp) throw BadServerAddress(BadServerAddress.Reason.HTTP_NOT_ALLOWED)
        return url.toString().trimEnd('/')
    }
}
