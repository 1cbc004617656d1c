/*
 * Checks that TodayHttp sends a bearer token and a JSON body with each request, and that it maps
 * each failing status to the TodayException subtype callers branch on. A LocalServer serves canned
 * bodies per path and records every call. The failure helper re-registers one path with a new
 * status before each probe, so the probes run in sequence against the same route. The server is
 * closed last, so the final call fails at the connection instead of on a status.
 */
package live.today.app.data.remote

import kotlinx.coroutines.runBlocking
import live.today.app.LocalServer
import live.today.app.data.TodayException
import live.today.app.sync.obj
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TodayHttpTest {
    private val server = LocalServer()

    @After fun stop() = server.close()

    @Test
    fun `a call carries the token and its failures map to the errors the screens branch on`() = runBlocking {
        val http = TodayHttp(server.url, "tok")
        server.on("/api/ok", body = """{"a":1}""")
        assertEquals("""{"a":1}""", http.post("/api/ok", obj("x" to 1)))
        val call = server.calls("/api/ok").single()
        assertEquals(listOf("POST", "Bearer tok", """{"x":1}"""), listOf(call.method, call.headers["authorization"], call.body))

        // Re-registers /api/e for this probe and returns whatever get threw, or null if it
        // returned normally. runCatching keeps one probe's exception from ending the test.
        fun failure(status: Int, body: String): Throwable? {
            server.on("/api/e", status, body)
            return runCatching { runBlocking { http.get("/api/e") } }.exceptionOrNull()
        }
        assertTrue(failure(401, """{"error":"x"}""") is TodayException.Unauthorized)
        assertEquals("no such task", (failure(404, """{"error":"no such task"}""") as TodayException.NotFound).message)
        // A 410 whose body is not JSON still maps to NotFound, with the fixed message "not found"
        // in place of a server-sent error text.
        assertEquals("not found", (failure(410, "gone") as TodayException.NotFound).message)
        assertTrue(failure(429, "{}") is TodayException.RateLimited)
        val forbidden = failure(403, """{"error":"nope","code":"device_revoked"}""") as TodayException.Forbidden
        assertEquals("nope" to "device_revoked", forbidden.message to forbidden.apiCode)
        val down = failure(502, """{"error":"down","code":"maint"}""") as TodayException.Server
        assertEquals(Triple(502, "down", "maint"), Triple(down.code, down.message, down.apiCode))
        val html = failure(500, "<html>") as TodayException.Server
        // For a non-JSON body, the message falls back to "HTTP " plus the status, and apiCode
        // stays null.
        assertEquals(Triple(500, "HTTP 500", null), Triple(html.code, html.message, html.apiCode))

        server.close()
        assertTrue(runCatching { http.get("/api/ok") }.exceptionOrNull() is TodayException.Network)
    }
}
