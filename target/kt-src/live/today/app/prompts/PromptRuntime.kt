package live.today.app.prompts

import android.content.Context
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import live.today.app.Session
import live.today.app.TodayApplication
import live.today.app.core.Clock
import live.today.app.data.Credentials
import live.today.app.data.TodayRepository
import live.today.app.data.local.KeystoreCredentialStore

/**
 * Wires the prompt runtime to the app: credentials from the Keystore store, the repository from
 * the application's container, and the clock.
 *
 * Every seam is a `var` so a test can swap the credentials, the repository and the clock;
 * [reset] puts them back.
 */
object PromptRuntime {

    /** How long to wait for the session to leave its loading state. */
    private const val SESSION_WAIT_MS = 2_000L

    private val defaultCredentials: (Context) -> Credentials? = { c ->
        KeystoreCredentialStore(c.applicationContext).load()
    }
    /**
     * Yields null when the context's application is not a TodayApplication, when the session is
     * still loading after SESSION_WAIT_MS, or when it settles on anything but Session.Remote.
     */
    private val defaultRepository: suspend (Context) -> TodayRepository? = { c ->
        (c.applicationContext as? TodayApplication)?.container?.let { container ->
            // Bounded wait for the first non-loading session.
            withTimeoutOrNull(SESSION_WAIT_MS) {
                // first suspends until a non-Loading session is emitted, and the timeout above
                // bounds that wait.
                container.session.first { it !is Session.Loading }
            } as? Session.Remote
        }?.repo
    }

    /**
     * Volatile so that a swap made on one thread is seen by callers on other threads.
     */
    @Volatile
    var credentials: (Context) -> Credentials? = defaultCredentials

    @Volatile
    var repository: suspend (Context) -> TodayRepository? = defaultRepository

    /** The clock driving deadlines the app owns. */
    @Volatile
    var clock: Clock = Clock.system

    /** The claim timeout, in seconds. */
    @Volatile
    var claimSeconds: Long = 3L

    /** A client for the claim endpoint, using the [claimSeconds] timeout. */
    fun claimApi(context: Context): PromptApi? {
        // No stored credentials means no client, so callers get null rather than an
        // unauthenticated API.
        val creds = credentials(context) ?: return null
        return PromptApi(
            baseUrl = creds.server,
            bearer = creds.token,
            client = PromptApi.clientFor(claimSeconds),
        )
    }

    /** A client for confirm/decline, with a 6 second timeout. */
    fun actApi(context: Context): PromptApi? {
        val creds = credentials(context) ?: return null
        return PromptApi(
            baseUrl = creds.server,
            bearer = creds.token,
            client = PromptApi.clientFor(seconds = 6),
        )
    }

    /**
     * Uses PromptApi's own default client instead of one built by clientFor.
     */
    fun api(context: Context): PromptApi? =
        credentials(context)?.let { PromptApi(it.server, it.token) }

    /** Put every seam back. For tests. */
    fun reset() {
        credentials = defaultCredentials
        repository = defaultRepository
        clock = Clock.system
        claimSeconds = 3L
        // Countdown and the open report are state outside this object, so a reset clears them too.
        Countdown.reset()
        PromptFlow.forgetOpenReport()
    }
}
