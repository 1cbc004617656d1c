package live.today.app.data.remote

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import live.today.app.data.ContactKind
import live.today.app.data.ContactStatus
import live.today.app.data.TodayException

/** Contact verification + status. */
class ContactApi(private val http: TodayHttp) {

    /** Both contacts (null = unset). They ride `/api/settings/prompts`. */
    suspend fun status(): ContactStatus? {
        val body = http.get("/api/settings/prompts")
        // Malformed JSON or a wrong shape surfaces as BadReply rather than a raw serialization
        // exception.
        val dto = try {
            todayJson.decodeFromString(SettingsContactsDto.serializer(), body)
        } catch (e: IllegalArgumentException) {
            throw TodayException.BadReply(e)
        }
        // A reply without a contacts object yields null, not an empty status.
        return dto.contacts?.let {
            ContactStatus(it.phone, it.email)
        }
    }

    /** Requests a verification code for [address] (a phone number or an email address). */
    suspend fun requestCode(kind: ContactKind, address: String) {
        // The body key matches the path segment, e.g. {"phone": address} for PHONE.
        http.post("/api/contact/${path(kind)}/code", buildJsonObject { put(path(kind), address) })
    }

    /** Submits the code for the contact; returns the fresh [ContactStatus]. */
    suspend fun verify(kind: ContactKind, address: String, code: String): ContactStatus? {
        http.post(
            "/api/contact/${path(kind)}/verify",
            buildJsonObject { put(path(kind), address); put("code", code) },
        )
        // Re-reads the settings so the caller gets the server's state, at the cost of one more
        // request.
        return status()
    }

    /** Unsets the contact; returns the fresh status. */
    suspend fun remove(kind: ContactKind): ContactStatus? {
        http.post("/api/contact/${path(kind)}/remove", buildJsonObject {})
        return status()
    }

    /**
     * Every kind other than PHONE maps to email.
     */
    private fun path(kind: ContactKind): String =
        if (kind == ContactKind.PHONE) "phone" else "email"
}
