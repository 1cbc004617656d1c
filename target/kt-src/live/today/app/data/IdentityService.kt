package live.today.app.data

import kotlin.Pair

/**
 * Identity boundary — sign-up, recovery and device pairing. Distinct from
 * [TodayRepository] (task data).
 *
 * Call from a coroutine — every method is `suspend`.
 */
interface IdentityService {
    /** Which signup mode the server is running, or `null` if it can't be determined. */
    suspend fun signupMode(server: String): SignupMode?

    /** Sign in with an existing recovery [code], minting a fresh session bound to [device].
     *  Returns the new session token, or `null` on failure. */
    suspend fun recover(server: String, code: String, device: DeviceLabel): String?

    /** Create a new space and mint a session bound to [device]. [inviteCode] is only required
     *  when the server's signup mode is [SignupMode.INVITE]; otherwise pass null. */
    suspend fun createSpace(server: String, device: DeviceLabel, inviteCode: String? = null): CreatedSpace

    /** Ask an already-signed-in client to approve this new device. Returns a [PairTicket] to
     *  poll, or `null` on failure. */
    @Throws(TodayException.BadReply::class)
    suspend fun pairRequest(server: String, device: DeviceLabel): PairTicket?

    /** One poll of a pending [ticket]: the current [PairStatus] and, if any, the session. */
    @Throws(TodayException.BadReply::class)
    suspend fun pairPoll(server: String, ticket: PairTicket): Pair<PairStatus, String?>
}
