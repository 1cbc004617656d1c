package live.today.app.sync

/**
 * How a sync request is delivered and its reply obtained.
 */
interface SyncTransport {
    /**
     * This suspends, so it must be called from a coroutine, and it returns the reply to req.
     */
    suspend fun send(req: SyncRequest): TransportReply
}
