package live.today.app.sync

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import kotlinx.serialization.json.JsonObject

/**
 * Server-sent-event wake-ups for sync.
 *
 * One long-lived GET to `server/api/sync/events`, authenticated with a bearer header. The handled
 * events (`hello`, `poke`) carry the server head version; other event types are ignored.
 *
 * [onVersion] receives the server's version on every handled event (null if the frame didn't
 * parse). [onClosed] reports only involuntary loss (stream closed or failed, flagging a 401), never
 * a [close] the caller asked for, so the caller can schedule its own reconnect; a close when the
 * socket was already replaced yields nothing, so a stale connection can't trigger a phantom
 * reconnect either.
 */
class SyncEvents(
    private val server: String,
    private val token: String,
    private val onVersion: (Long?) -> Unit,
    private val onClosed: (unauthorized: Boolean) -> Unit,
    client: OkHttpClient = syncClient,
) {
    /** The live connection is carrying events. Drops to false the instant the stream ends. */
    @Volatile
    var connected = false
        private set

    /** Null between [open]/[close] cycles; the guard that makes both idempotent. */
    private var source: EventSource? = null

    // The stream stays open indefinitely: readTimeout(0) and callTimeout(0) disable the read and
    // total-call timeouts.
    private val sseClient =
        client
            .newBuilder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .callTimeout(0, TimeUnit.MILLISECONDS)
            .build()

    /** Opens the stream; a no-op while one is already open. */
    @Synchronized
    fun open() {
        if (source != null) return
        val request =
            Request
                .Builder()
                .url("$server/api/sync/events")
                .header("Authorization", "Bearer $token")
                .header("Accept", "text/event-stream")
                .build()
        // Assigned while holding the lock, so a callback that reaches closed() on another thread
        // waits until source is set and can match it.
        source =
            EventSources.createFactory(sseClient).newEventSource(
                request,
                object : EventSourceListener() {
                    override fun onOpen(
                        eventSource: EventSource,
                        response: Response,
                    ) {
                        // Set only once the server has responded, not when open() is called.
                        connected = true
                    }

                    override fun onEvent(
                        eventSource: EventSource,
                        id: String?,
                        type: String?,
                        data: String,
                    ) {
                        // Only hello and poke events carry a version; other frames are ignored.
                        if (type == "hello" || type == "poke") {
                            onVersion(
                                runCatching {
                                    // A malformed frame, a non-object body, or a missing or
                                    // unreadable "v" yields null rather than an exception.
                                    long((syncJson.parseToJsonElement(data) as? JsonObject)?.get("v"))
                                }.getOrNull(),
                            )
                        }
                    }

                    override fun onClosed(eventSource: EventSource) = closed(eventSource, unauthorized = false)

                    override fun onFailure(
                        eventSource: EventSource,
                        t: Throwable?,
                        response: Response?,
                    ) = closed(eventSource, unauthorized = response?.code == 401)
                },
            )
    }

    /** Tears the stream down; a no-op when none is open. Never fires [onClosed]. */
    @Synchronized
    fun close() {
        val current = source
        // Cleared before cancel(), so a failure callback raised by the cancel finds source !== es
        // and reports nothing.
        source = null
        connected = false
        current?.cancel()
    }

    /** The socket ended on its own (closed, or failed). */
    @Synchronized
    private fun closed(
        es: EventSource,
        unauthorized: Boolean,
    ) {
        // Already closed from our side, or a stale socket from a pre-reopen generation: not ours.
        if (source !== es) return
        source = null
        connected = false
        // Runs while holding the lock, so a reconnect from this callback reaches open() after
        // source is already null.
        onClosed(unauthorized)
    }
}
