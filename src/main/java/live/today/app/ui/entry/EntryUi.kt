package live.today.app.ui.entry

import androidx.annotation.StringRes
import live.today.app.data.SignupMode

/**
 * Everything the entry screens render.
 */
data class EntryUi(
    val step: EntryStep = EntryStep.Home,
    /** The server address as typed. */
    val server: String = "",
    val serverSaved: Boolean = false,
    val busy: Boolean = false,
    /** An `R.string` id. */
    @StringRes val error: Int? = null,
    /** Whether plain HTTP is allowed for the server. */
    val allowHttp: Boolean = false,
    /** Whether the home screen offers the demo. */
    val showDemo: Boolean = false,
    /** The server's signup mode, `null` when not known. */
    val signup: SignupMode? = null,
    /** The invite code being typed. */
    val invite: String = "",
)
