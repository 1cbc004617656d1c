package live.today.app.data.remote

import java.time.ZoneId
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import live.today.app.core.Clock
import live.today.app.data.CreatedSpace
import live.today.app.data.DeviceLabel
import live.today.app.data.IdentityService
import live.today.app.data.PairStatus
import live.today.app.data.PairTicket
import live.today.app.data.SignupMode
import live.today.app.data.TodayException

/** Pre-token auth over the native REST lane. */
class RestIdentity(
    private val clock: Clock = Clock.system,
    private val zone: () -> String = { ZoneId.systemDefault().id },
) : IdentityService {

    override suspend fun createSpace(
        server: String,
        device: DeviceLabel,
        inviteCode: String?,
    ): CreatedSpace {
        val body = body(device).withZone { if (inviteCode != null) put("inviteCode", inviteCode) }
        val dto = try {
            decode<CreateSpaceDto>(TodayHttp(server, null).post("/api/space/create", body))
        } catch (e: TodayException.Forbidden) {
            // Both refusals arrive as Forbidden; the api code tells them apart.
            throw when (e.apiCode) {
                // Any other api code, including none, is reported as SignupClosed.
                INVITE_INVALID -> TodayException.InviteInvalid()
                else -> TodayException.SignupClosed()
            }
        } catch (e: TodayException.Server) {
            // Only a 400 carrying invite_required becomes InviteRequired; any other server error
            // is rethrown unchanged.
            if (e.code == 400 && e.apiCode == INVITE_REQUIRED) throw TodayException.InviteRequired()
            throw e
        }
        // A reply without a token is still a failure, reported as a server error with code 200.
        val token = dto.token ?: throw TodayException.Server(200, "no token in reply")
        return CreatedSpace(token, dto.recoveryCodes)
    }

    override suspend fun pairRequest(server: String, device: DeviceLabel): PairTicket {
        val dto = decode<PairTicketDto>(TodayHttp(server, null).post("/api/pair/request", body(device).withZone()))
        return PairTicket(dto.requestId, dto.code, dto.pollSecret, expiryMillis(dto.expiresAt, clock.now()))
    }

    override suspend fun pairPoll(server: String, ticket: PairTicket): Pair<PairStatus, String?> {
        val http = TodayHttp(server, null)
        val body = buildJsonObject {
            put("requestId", ticket.requestId)
            put("pollSecret", ticket.pollSecret)
        }
        val dto = decode<PairPollDto>(http.post("/api/pair/poll", body))
        // Unrecognised statuses count as PENDING, so the caller keeps polling instead of failing.
        val status = when (dto.status) {
            "approved" -> PairStatus.APPROVED
            "denied" -> PairStatus.DENIED
            "expired" -> PairStatus.EXPIRED
            else -> PairStatus.PENDING
        }
        return status to dto.token
    }

    override suspend fun recover(server: String, code: String, device: DeviceLabel): String {
        // Same fields as body(device), but no timezone is added.
        val body = buildJsonObject {
            put("code", code)
            put("name", device.name)
            put("platform", device.platform)
            put("client", "native")
        }
        return decode<TokenDto>(TodayHttp(server, null).post("/api/recover", body)).token
            ?: throw TodayException.Server(200, "no token in reply")
    }

    // Only TodayException is caught; other exceptions still propagate.
    override suspend fun signupMode(server: String): SignupMode? = try {
        when (decode<MeDto>(TodayHttp(server, null).get("/api/auth/me")).signupMode) {
            "open" -> SignupMode.OPEN
            "invite" -> SignupMode.INVITE
            "closed" -> SignupMode.CLOSED
            else -> null
        }
    } catch (_: TodayException) {
        null // any failure leaves the mode unknown
    }

    // Malformed replies surface as BadReply.
    private inline fun <reified T> decode(text: String): T = try {
        todayJson.decodeFromString<T>(text)
    } catch (e: IllegalArgumentException) {
        throw TodayException.BadReply(e)
    }

    private companion object {
        const val INVITE_INVALID = "invite_invalid"
        const val INVITE_REQUIRED = "invite_required"
    }

    private fun body(d: DeviceLabel) = buildJsonObject {
        put("name", d.name)
        put("platform", d.platform)
        put("client", "native")
    }

    private fun JsonObject.withZone(more: JsonObjectBuilder.() -> Unit = {}) =
        buildJsonObject {
            // Copies the base fields, then timezone, then the extras; a later put with the same
            // key replaces the earlier value.
            for ((k, v) in this@withZone) put(k, v)
            // zone() runs on every request, so a changed system zone is picked up.
            put("timezone", zone())
            more()
        }
}
