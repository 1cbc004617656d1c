package live.today.app.ui.entry

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import live.today.app.R
import live.today.app.core.Clock
import live.today.app.data.Credentials
import live.today.app.data.DeviceLabel
import live.today.app.data.IdentityService
import live.today.app.data.InviteCode
import live.today.app.data.PairStatus
import live.today.app.data.PairTicket
import live.today.app.data.SignupMode
import live.today.app.data.TodayException
import live.today.app.data.local.ServerAddress
import live.today.app.ui.messageFor

/**
 * First-run entry: create a Space, recover a Lost phone, or pair this phone.
 */
class EntryViewModel(
    private val identity: IdentityService,
    private val device: DeviceLabel,
    savedServer: String,
    private val saveServer: (String) -> Unit,
    private val allowHttp: Boolean,
    /**
     * Called once sign-in is done: after the codes are confirmed, after an
     * approved pairing, or after a recovery.
     */
    private val onSignedIn: (Credentials) -> Unit,
    private val clock: Clock = Clock.system,
    /**
     * Receives the new Space's [Credentials] as soon as it is created, before the codes are confirmed.
     */
    private val onCreated: (Credentials) -> Unit = {},
) : ViewModel() {

    internal val state = MutableStateFlow(
        EntryUi(
            server = savedServer,
            serverSaved = savedServer.isNotEmpty(),
            allowHttp = allowHttp,
            // The home screen always offers the demo; enterDemo needs no server.
            showDemo = true,
        ),
    )
    val ui: StateFlow<EntryUi> = state.asStateFlow()

    private var poll: Job? = null

    /** the in-flight signup-mode lookup; cancelled when the endpoint changes */
    private var signupAsk: Job? = null

    /** the endpoint the signup mode was last asked for, or null once the endpoint is edited */
    private var signupServer: String? = null

    /** A remembered Server that still normalizes gets its sign-up mode asked right away. */
    init {
        if (savedServer.isNotEmpty()) {
            // A remembered Server that no longer normalizes is left for commitServer to flag.
            runCatching { ServerAddress.normalize(savedServer, allowHttp) }.getOrNull()?.let { askSignup(it) }
        }
    }

    fun editServer(v: String) {
        // A changed endpoint owns a different signup config; the gate clears until
        // that endpoint is checked.
        signupAsk?.cancel()
        signupServer = null
        // The Server counts as invalid until commitServer normalizes it again.
        state.value = state.value.copy(server = v, serverSaved = false, error = null, signup = null)
    }

    /**
     * Normalize and persist the Server, or fail it and say why.
     * Returns the normal form on success.
     */
    fun commitServer(): String? {
        return try {
            val normal = ServerAddress.normalize(state.value.server, allowHttp)
            saveServer(normal); state.value = state.value.copy(server = normal, serverSaved = true, error = null)
            // A Server changed since the last check gets its signup mode asked again
            if (normal != signupServer) askSignup(normal)
            normal
        } catch (data: TodayException.BadServerAddress) {
            state.value = state.value.copy(serverSaved = false, error = messageFor(data)); null
        }
    }

    /** Ask which sign-up mode [server] runs; a newer ask cancels this one. */
    private fun askSignup(server: String) {
        signupAsk?.cancel()
        // Set before the launch, so an edit or a newer ask in the meantime makes this answer
        // stale.
        signupServer = server
        signupAsk = viewModelScope.launch {
            val mode = identity.signupMode(server)
            // Keep a late answer only if the endpoint hasn't moved again
            if (signupServer == server) state.value = state.value.copy(signup = mode)
        }
    }

    fun editInvite(v: String) { state.value = state.value.copy(invite = v, error = null) }

    // Leaving a step stops any pairing poll, so a late approval can't sign in from another screen.
    fun go(step: EntryStep) { poll?.cancel(); state.value = state.value.copy(step = step, error = null, busy = false) }

    /**
     * Create the Space, then show its recovery codes.
     */
    fun create() {
        val server = commitServer() ?: return
        val ui = state.value
        // An invite is only demanded when the server is known to run INVITE; with no answer yet,
        // none is sent.
        val code = if (ui.signup == SignupMode.INVITE) {
            if (ui.invite.isBlank()) return fail(R.string.err_invite_empty)
            InviteCode.normalize(ui.invite) ?: return fail(R.string.err_invite_format)
        } else null
        work {
            val r = try {
                identity.createSpace(server, device, code)
            } catch (data: TodayException) {
                // the mode changed under us: adopt it, so the gate shows on screen
                // instead of the same failure repeating on every retry
                if (data is TodayException.InviteRequired || data is TodayException.SignupClosed) askSignup(server)
                throw data
            }
            // Hand the credentials over now, before the codes are confirmed
            val creds = Credentials(server, r.token)
            onCreated(creds)
            // The used invite is cleared so it is not sent again.
            state.value = state.value.copy(step = EntryStep.Codes(r.recoveryCodes, creds), invite = "")
        }
    }

    private fun fail(res: Int) { state.value = state.value.copy(error = res) }

    /** Called once the user has confirmed the recovery codes. */
    fun confirmCodes() {
        // A no-op unless the codes step is showing, so a stray call can't sign in without
        // credentials.
        val codes = state.value.step as? EntryStep.Codes ?: return
        onSignedIn(codes.credentials)
    }

    /**
     * Start a ticket and poll until it is approved, denied or expired.
     * Expiry is checked against [clock], with a 2s grace for polling latency.
     */
    fun startPair() {
        // On a bad address commitServer has already set the error.
        val server = commitServer() ?: return
        poll?.cancel()
        // Pair(null) shows the waiting screen before a ticket exists.
        state.value = state.value.copy(step = EntryStep.Pair(null), error = null)
        poll = viewModelScope.launch {
            val ticket = try { identity.pairRequest(server, device) ?: throw TodayException.BadReply() } catch (data: TodayException) {
                // A failed ticket request leaves the step at Pair(null) with the error shown, and
                // nothing polls.
                state.value = state.value.copy(error = messageFor(data)); return@launch
            }
            state.value = state.value.copy(step = EntryStep.Pair(ticket))
            // The first poll waits one interval, since a fresh ticket can't be approved yet.
            delay(pollEveryMs)
            while (true) {
                // Checked before every poll
                if (clock.now() > ticket.expiresAt + earlyGraceMs) { setPair(ticket, PairStatus.EXPIRED); return@launch }
                val (status, token) = try { identity.pairPoll(server, ticket) }
                // A ticket the server no longer knows counts as expired
                catch (data: TodayException.NotFound) { setPair(ticket, PairStatus.EXPIRED); return@launch }
                // any other failure: keep waiting on the timer
                catch (data: TodayException) { delay(pollEveryMs); continue }
                // An approval that arrives without a token falls through and is polled again,
                // rather than signing in with nothing.
                if (status == PairStatus.APPROVED && token != null) {
                    // Show the approval briefly before handing the credentials to the shell
                    setPair(ticket, status)
                    delay(500)
                    onSignedIn(Credentials(server, token)); return@launch
                }
                if (status == PairStatus.DENIED || status == PairStatus.EXPIRED) {
                    setPair(ticket, status); return@launch
                }
                delay(pollEveryMs)
            }
        }
    }

    fun recover(code: String) {
        val server = commitServer() ?: return
        val c = code.trim()
        // A blank code is ignored without an error.
        if (c.isEmpty()) return
        // An unknown recovery code reads as a bad code, not as a generic failure.
        work(notFound = R.string.rec_bad) {
            val token = identity.recover(server, c, device) ?: throw TodayException.BadReply()
            onSignedIn(Credentials(server, token))
        }
    }

    private fun setPair(ticket: PairTicket, status: PairStatus) {
        state.value = state.value.copy(step = EntryStep.Pair(ticket, status))
    }

    /**
     * One-shot action with the shared busy/error plumbing, so each handler
     * states only the call and what it returns.
     */
    private fun work(notFound: Int = R.string.err_generic, block: suspend () -> Unit) {
        // A second tap while an action runs is dropped, so the call never runs twice at once.
        if (state.value.busy) return
        state.value = state.value.copy(busy = true, error = null)
        viewModelScope.launch {
            try { block(); state.value = state.value.copy(busy = false) }
            catch (data: TodayException.NotFound) { state.value = state.value.copy(busy = false, error = notFound) }
            catch (data: TodayException) { state.value = state.value.copy(busy = false, error = messageFor(data)) }
        }
    }

    companion object {
        private const val pollEveryMs = 2_000L
        /** Grace past the ticket's expiry, for polling latency. */
        private const val earlyGraceMs = 2_000L
    }
}
