package live.today.app.prompts

import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import live.today.app.data.PromptActed
import live.today.app.data.TodayException
import live.today.app.data.remote.TodayHttp
import live.today.app.data.remote.parseInstant
import live.today.app.data.remote.sharedClient
import live.today.app.data.remote.todayJson
import okhttp3.OkHttpClient

/**
 * The prompt API, over the shared client: `baseUrl` + `bearer` in, values out.
 */
class PromptApi(baseUrl: String, bearer: String, client: OkHttpClient = sharedClient) {
    private val http = TodayHttp(baseUrl, bearer, client)

    // ── Claim ───────────────────────────────────────────────────────────────

    /** Claims the prompt [id]. */
    suspend fun claim(id: String): Claim = claimWith(buildJsonObject { put("id", id) })

    /**
     * Claims an untimed prompt, reporting the user busy since [sinceMs].
     */
    suspend fun claimBusy(sinceMs: Long): Claim = claimWith(
        buildJsonObject {
            put("kind", "untimed")
            put("facts", buildJsonObject { put("moment", "busy"); put("since", iso(sinceMs)) })
        },
    )

    /**
     * Both a failed request and an unreadable reply become Claim.Failed, so a claim never throws
     * TodayException to callers.
     */
    private suspend fun claimWith(body: JsonObject): Claim {
        val text = try {
            http.post("/api/prompts/claim", body)
        } catch (_: TodayException) {
            return Claim.Failed
        }
        return try {
            parseClaim(text)
        } catch (_: TodayException) {
            Claim.Failed
        }
    }

    // ── List + action ─────────────────────────────────────────────────────────

    /** The listed prompts (`GET /api/prompts`); entries that don't parse are skipped. */
    suspend fun list(): List<ListedPrompt> {
        val body = http.get("/api/prompts")
        // A missing or non-array "prompts" gives an empty list; an unreadable body throws
        // BadReply.
        return (obj(body)["prompts"] as? JsonArray).orEmpty().mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val card = PromptCard.fromObject(o) ?: return@mapNotNull null
            ListedPrompt(card, o.text("place"), parseInstant(o.text("at")))
        }
    }

    /** Sends one action on a prompt (`POST /api/prompts/act`). */
    suspend fun act(id: String, action: String, taskId: String?): PromptActed {
        val body = buildJsonObject {
            put("id", id)
            put("action", action)
            // The key is left out when there is no task, rather than sent as null.
            if (taskId != null) put("taskId", taskId)
        }
        val reply = obj(http.post("/api/prompts/act", body))
        // Non-string entries in "moved" are dropped; weekStart keeps only its first ten
        // characters, the yyyy-MM-dd part, and is null when that doesn't parse.
        return PromptActed(
            result = reply.text("result").orEmpty(),
            moved = (reply["moved"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content },
            weekStart = reply.text("weekStart")?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() },
        )
    }

    // ── Presence heartbeat ────────────────────────────────────────────────────

    /**
     * The presence heartbeat (`POST /api/presence`); the reply may carry a
     * prompt to show.
     */
    suspend fun presence(active: Boolean, sinceMs: Long?): PresenceReply {
        val body = buildJsonObject {
            put("state", if (active) "active" else "away")
            // No since is sent when the start is unknown.
            if (sinceMs != null) put("since", iso(sinceMs))
            put("form", "phone")
        }
        val reply = obj(http.post("/api/presence", body))
        // A prompt is taken only when show is exactly true; otherwise any prompt sent is ignored.
        return PresenceReply(if ((reply["show"] as? JsonPrimitive)?.booleanOrNull == true) (reply["prompt"] as? JsonObject)?.let { PromptCard.fromObject(it) } else null)
    }

    companion object {
        /** Call budget, in seconds, for a claim. */
        const val CLAIM_SECONDS = 3L

        /** Call budget, in seconds, for an action. */
        const val ACT_SECONDS = 6L

        /** The shared client capped to one call's [seconds]; the pool is shared. */
        fun clientFor(seconds: Long): OkHttpClient =
            sharedClient.newBuilder().callTimeout(seconds, TimeUnit.SECONDS).build()

        /** The iso wire value of a wall-clock moment. */
        fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()

        // ── Parsing ──────────────────────────────────────────────────────────

        /**
         * A claim reply; text that is not a JSON object is [Claim.Failed].
         */
        internal fun parseClaim(text: String): Claim {
            val o = runCatching { todayJson.parseToJsonElement(text) as? JsonObject }.getOrNull()
                ?: return Claim.Failed
            return if ((o["show"] as? JsonPrimitive)?.booleanOrNull == true) {
                // A reply with show true whose card doesn't parse is Failed, not Hide.
                PromptCard.fromObject(o)?.let { Claim.Show(it) } ?: Claim.Failed
            } else {
                // Show missing, false or not a boolean means Hide, with an empty reason when none
                // is sent.
                Claim.Hide(o.text("reason") ?: "", parseInstant(o.text("retryAt")))
            }
        }

        /** The reply object; throws [TodayException.BadReply] when it isn't one. */
        private fun obj(text: String): JsonObject = try {
            // A reply that parses as an array or primitive fails the cast, and that is reported as
            // BadReply too.
            todayJson.parseToJsonElement(text) as JsonObject
        } catch (e: Throwable) {
            throw TodayException.BadReply(e)
        }
    }
}
