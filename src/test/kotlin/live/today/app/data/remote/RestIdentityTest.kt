/*
 * Tests RestIdentity against a LocalServer on a loopback port, with the clock fixed at 1,000,000
 * ms and the zone function returning Europe/Berlin, so request bodies and computed expiry times
 * are exact. Each test registers or scripts replies for an endpoint, calls the identity method,
 * then checks both the parsed result and the JSON the server received through calls(). The server
 * is closed after every test.
 */
package live.today.app.data.remote

import kotlinx.coroutines.runBlocking
import live.today.app.LocalServer
import live.today.app.LocalServer.Reply
import live.today.app.core.Clock
import live.today.app.data.CreatedSpace
import live.today.app.data.DeviceLabel
import live.today.app.data.PairStatus
import live.today.app.data.PairTicket
import live.today.app.data.SignupMode
import live.today.app.data.TodayException
import live.today.app.json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RestIdentityTest {
    /**
     * JUnit 4 builds a new instance for each test, so routes and recorded calls never carry over
     * between tests.
     */
    private val server = LocalServer()
    private val identity = RestIdentity(Clock.fixed(1_000_000), zone = { "Europe/Berlin" })
    private val phone = DeviceLabel("Today · Pixel", "Android")

    @After fun stop() = server.close()

    @Test
    fun `creating a space sends the device and invite, and returns the token with the recovery codes`() = runBlocking {
        // The extra field in the reply is ignored by parsing.
        server.on("/api/space/create", body = """{"token":"T1","recoveryCodes":["r1","r2"],"extra":true}""")
        assertEquals(CreatedSpace("T1", listOf("r1", "r2")), identity.createSpace(server.url, phone, "INV-1"))
        val call = server.calls("/api/space/create").single()
        assertEquals(
            json("""{"name":"Today · Pixel","platform":"Android","client":"native","timezone":"Europe/Berlin","inviteCode":"INV-1"}"""),
            call.json,
        )
        // Creating a space sends no Authorization header, as there is no token yet.
        assertNull(call.headers["authorization"])
    }

    @Test
    fun `a refused sign-up says whether the invite is missing, wrong or sign-up is closed`() = runBlocking {
        // Each call replaces the route's handler, so refusals are tried one at a time and the
        // exception is returned, not thrown.
        fun refusal(status: Int, body: String): Throwable? {
            server.on("/api/space/create", status, body)
            return runCatching { runBlocking { identity.createSpace(server.url, phone) } }.exceptionOrNull()
        }
        // 403 with code invite_invalid gives InviteInvalid, 403 without a code SignupClosed, 400
        // with invite_required InviteRequired; any other 400 keeps its status in Server, a 200
        // without a token becomes Server with code 200, and a body that is not an object becomes
        // BadReply.
        assertTrue(refusal(403, """{"error":"bad invite","code":"invite_invalid"}""") is TodayException.InviteInvalid)
        assertTrue(refusal(403, """{"error":"closed"}""") is TodayException.SignupClosed)
        assertTrue(refusal(400, """{"error":"need invite","code":"invite_required"}""") is TodayException.InviteRequired)
        assertEquals(400, (refusal(400, """{"error":"bad name","code":"name"}""") as TodayException.Server).code)
        assertEquals(200, (refusal(200, """{"recoveryCodes":[]}""") as TodayException.Server).code)
        assertTrue(refusal(200, "[1,2]") is TodayException.BadReply)
        // Without an invite the request carries no inviteCode key at all.
        assertTrue("inviteCode" !in server.calls.last().json)
    }

    @Test
    fun `pairing asks for a ticket and polls it until the other device decides`() = runBlocking {
        server.script(
            "/api/pair/request",
            Reply(body = """{"requestId":"q","code":"482913","pollSecret":"s","expiresAt":"1970-01-01T00:20:00Z"}"""),
            Reply(body = """{"requestId":"q","code":"482913","pollSecret":"s","expiresAt":1300000}"""),
            Reply(body = """{"requestId":"q","code":"482913","pollSecret":"s"}"""),
        )
        // An ISO expiry of 00:20:00Z reads as 1,200,000 ms, a number is taken as is, and a missing
        // one becomes the clock's 1,000,000 plus five minutes.
        assertEquals(PairTicket("q", "482913", "s", 1_200_000), identity.pairRequest(server.url, phone))
        assertEquals(1_300_000L, identity.pairRequest(server.url, phone).expiresAt)
        val ticket = identity.pairRequest(server.url, phone)
        assertEquals(1_000_000L + 5 * 60_000, ticket.expiresAt)
        // toString gives the JSON string with quotes, hence the trim.
        assertEquals("Europe/Berlin", server.calls("/api/pair/request").last().json.getValue("timezone").toString().trim('"'))

        server.script(
            "/api/pair/poll", Reply(body = """{"status":"waiting"}"""), Reply(body = """{"status":"denied"}"""),
            Reply(body = """{"status":"approved","token":"T2"}"""),
        )
        // waiting maps to PENDING, and only approved carries a token.
        assertEquals(
            listOf(PairStatus.PENDING to null, PairStatus.DENIED to null, PairStatus.APPROVED to "T2"),
            List(3) { identity.pairPoll(server.url, ticket) },
        )
        // A poll sends only the request id and its secret.
        assertEquals(json("""{"requestId":"q","pollSecret":"s"}"""), server.calls("/api/pair/poll").first().json)
    }

    @Test
    fun `a recovery code buys a token, and the sign-up mode is read or left unknown`() = runBlocking {
        server.on("/api/recover", body = """{"token":"T3"}""")
        assertEquals("T3", identity.recover(server.url, "ABCD-EFGH", phone))
        // The recover body carries the code and the device fields but no timezone.
        assertEquals(json("""{"code":"ABCD-EFGH","name":"Today · Pixel","platform":"Android","client":"native"}"""), server.calls("/api/recover").single().json)

        server.script(
            "/api/auth/me", Reply(body = """{"signupMode":"invite"}"""), Reply(body = """{"signupMode":"closed"}"""),
            Reply(body = """{"signupMode":"vip"}"""), Reply(500, "{}"),
        )
        // An unknown mode and a 500 reply both give null instead of an error.
        assertEquals(listOf(SignupMode.INVITE, SignupMode.CLOSED, null, null), List(4) { identity.signupMode(server.url) })
    }
}
