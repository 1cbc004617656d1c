/*
 * Draws the signed-out flow as one column that switches on ui.step between four pages: home,
 * recovery, pairing and the new account's recovery codes. Every page reads the same EntryUi for
 * its busy, error and server state, and sends every tap out through EntryCallbacks. The screen
 * itself keeps only small local state: the typed recovery code, the copied flag and the pairing
 * countdown's clock reading. All four pages put their content in Board, which gives a scrolling
 * column with the shared gutter. Home uses Choice for its tappable rows, and Home, Recover and
 * Pairing use ErrorLine for errors.
 */
package live.today.app.ui.entry

import androidx.activity.compose.BackHandler
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import live.today.app.R
import live.today.app.data.PairStatus
import live.today.app.data.SignupMode
import live.today.app.pairing.PairCode
import live.today.app.ui.components.Hairline
import live.today.app.ui.components.IconTap
import live.today.app.ui.components.InkButton
import live.today.app.ui.components.LineButton
import live.today.app.ui.components.PageHead
import live.today.app.ui.components.Panel
import live.today.app.ui.components.QrCode
import live.today.app.ui.components.SectionTitle
import live.today.app.ui.components.TextBox
import live.today.app.ui.components.TodayIcon
import live.today.app.ui.components.boardGutter
import live.today.app.ui.components.pressClick
import live.today.app.ui.mmss
import live.today.app.ui.theme.Today

/**
 * The signed-out screens: home (server, new account, pair, recover, demo), recovery, pairing
 * and the new account's recovery codes. Every action goes out through [cb].
 */
@Composable
fun EntryScreen(ui: EntryUi, cb: EntryCallbacks, modifier: Modifier = Modifier) {
    val c = Today.colors
    // Recover and Pair step back home; the codes must be confirmed, so they have no back.
    BackHandler(enabled = ui.step is EntryStep.Recover || ui.step is EntryStep.Pair, onBack = cb.onBack)
    // The drawing insets are applied here once, around all four pages, so no page pads for the
    // system bars itself.
    Column(modifier.fillMaxSize().background(c.bg).windowInsetsPadding(WindowInsets.safeDrawing)) {
        // The step is bound to a val so the Pair and Codes branches get it smart-cast and can read
        // its ticket, status or codes.
        when (val step = ui.step) {
            EntryStep.Home -> Home(ui, cb)
            EntryStep.Recover -> Recover(ui, cb)
            is EntryStep.Pair -> Pairing(ui, step, cb)
            is EntryStep.Codes -> Codes(step, cb)
        }
    }
}

@Composable
private fun Home(ui: EntryUi, cb: EntryCallbacks) {
    val c = Today.colors
    PageHead(stringResource(R.string.app_name), subtitle = stringResource(R.string.entry_lead))
    Board {
        // With ui.allowHttp only the section title switches to the debug wording; the text box and
        // save button are the same either way.
        SectionTitle(stringResource(if (ui.allowHttp) R.string.entry_server_debug else R.string.entry_server))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextBox(
                ui.server, cb.onServer, stringResource(R.string.entry_server_hint), Modifier.weight(1f),
                contentDescription = stringResource(R.string.entry_server), onDone = cb.onSaveServer,
            )
            // Saving is blocked while a request is out; keyboard done in the box calls the same
            // onSaveServer.
            LineButton(stringResource(R.string.entry_server_save), enabled = !ui.busy, onClick = cb.onSaveServer)
        }
        if (ui.serverSaved) {
            Text(stringResource(R.string.entry_server_saved), Modifier.padding(top = 8.dp), style = Today.type.meta, color = c.ink3)
        }
        // ui.error is a string resource id drawn by ErrorLine; Home, Recover and Pairing all read
        // this one error slot.
        ui.error?.let { ErrorLine(it) }
        Spacer(Modifier.height(16.dp))
        Panel {
            // New account is disabled while busy or when ui.signup is CLOSED; any other mode
            // leaves it enabled.
            Choice(stringResource(R.string.entry_new), stringResource(R.string.entry_new_sub), !ui.busy && ui.signup != SignupMode.CLOSED, cb.onCreate)
            // The invite box shows only when the server is known to ask for one.
            when (ui.signup) {
                // Keyboard done in the invite box calls onCreate, so it submits like tapping the
                // new-account row.
                SignupMode.INVITE -> Column(Modifier.padding(start = 14.dp, end = 14.dp, bottom = 14.dp)) {
                    Text(stringResource(R.string.entry_invite_note), Modifier.padding(bottom = 8.dp), style = Today.type.meta, color = c.ink2)
                    TextBox(
                        ui.invite, cb.onInvite, stringResource(R.string.entry_invite_hint),
                        contentDescription = stringResource(R.string.entry_invite), onDone = cb.onCreate,
                    )
                }
                // For CLOSED a note takes the invite box's place under the disabled row; other
                // modes add nothing here.
                SignupMode.CLOSED -> Text(
                    stringResource(R.string.entry_closed),
                    Modifier.padding(start = 14.dp, end = 14.dp, bottom = 14.dp),
                    style = Today.type.meta, color = c.ink2,
                )
                else -> Unit
            }
            Hairline(color = c.hair)
            Choice(stringResource(R.string.entry_pair), stringResource(R.string.entry_pair_sub), !ui.busy, cb.onPair)
            Hairline(color = c.hair)
            // Recover has no subtitle, so Choice draws only its title line.
            Choice(stringResource(R.string.entry_recover), null, !ui.busy, cb.onRecoverScreen)
        }
        // The demo button is shown only when ui.showDemo is set, and it does not check busy.
        if (ui.showDemo) {
            LineButton(stringResource(R.string.entry_demo), Modifier.fillMaxWidth().padding(top = 16.dp), onClick = cb.onDemo)
        }
    }
}

@Composable
private fun Recover(ui: EntryUi, cb: EntryCallbacks) {
    // The typed code is kept by rememberSaveable, so it outlives recomposition and configuration
    // changes. It is not part of EntryUi and reaches the caller only through onRecover.
    var code by rememberSaveable { mutableStateOf("") }
    PageHead(
        stringResource(R.string.rec_title),
        leading = { IconTap(TodayIcon.Left, stringResource(R.string.back), onClick = cb.onBack) },
    )
    Board {
        SectionTitle(stringResource(R.string.rec_lead))
        TextBox(code, { code = it }, stringResource(R.string.rec_ph), onDone = { cb.onRecover(code) })
        ui.error?.let { ErrorLine(it) }
        // The button needs a non-blank code and no request in flight; the code is passed on as
        // typed, untrimmed.
        InkButton(
            stringResource(R.string.rec_go),
            Modifier.fillMaxWidth().padding(top = 16.dp),
            enabled = !ui.busy && code.isNotBlank(),
        ) { cb.onRecover(code) }
    }
}

@Composable
private fun Pairing(ui: EntryUi, step: EntryStep.Pair, cb: EntryCallbacks) {
    val c = Today.colors
    val t = Today.type
    PageHead(
        stringResource(R.string.pair_title),
        leading = { IconTap(TodayIcon.Left, stringResource(R.string.back), onClick = cb.onBack) },
    )
    Board {
        // ticket stays null until a pairing ticket exists; after that, step.status picks the text
        // and the countdown.
        val ticket = step.ticket
        val aria = stringResource(R.string.pair_code_aria)
        if (ticket != null) {
            // Grouped for reading, "847 291"; the QR carries the same code under the server.
            Text(
                ticket.code.chunked(3).joinToString(" "),
                Modifier.padding(top = 22.dp).semantics { contentDescription = "$aria ${ticket.code}" },
                style = t.code, color = c.ink,
            )
            // The QR encodes PairCode.url built from the server in the box and the ticket code,
            // and is drawn muted for every status but PENDING.
            QrCode(
                PairCode.url(ui.server, ticket.code), aria,
                Modifier.padding(top = 16.dp).size(200.dp),
                muted = step.status != PairStatus.PENDING,
            )
            Text(stringResource(R.string.pair_how), Modifier.padding(top = 16.dp), style = t.body, color = c.ink2)
        }
        // Cases are checked in order. With no ticket and an error, the result is null, so only
        // ErrorLine and the retry button show. With no ticket and no error, it is waiting.
        // Otherwise the ticket status picks the text.
        val status = when {
            ticket == null && ui.error != null -> null
            ticket == null -> R.string.pair_waiting
            else -> when (step.status) {
                PairStatus.PENDING -> R.string.pair_waiting
                PairStatus.APPROVED -> R.string.pair_approved
                PairStatus.DENIED -> R.string.pair_denied
                PairStatus.EXPIRED -> R.string.pair_expired
            }
        }
        // A polite live region, so a screen reader announces each change, for example from waiting
        // to approved, without moving focus.
        status?.let {
            Text(
                stringResource(it),
                Modifier.padding(top = 16.dp).semantics { liveRegion = LiveRegionMode.Polite },
                style = t.task, color = c.ink,
            )
        }
        if (ticket != null && step.status == PairStatus.PENDING) {
            val clock = Today.motion.clock
            // now starts at the clock's reading and is overwritten each second by the effect
            // below.
            var now by remember { mutableLongStateOf(clock.now()) }
            // Ticks each second while the ticket waits.
            LaunchedEffect(ticket) {
                while (true) {
                    now = clock.now()
                    delay(1_000)
                }
            }
            // expiresAt and now are in the same millisecond unit, and the difference is cut to
            // whole seconds for mmss. For example, 95_400 left gives 95.
            Text(
                stringResource(R.string.pair_left) + " " + mmss(((ticket.expiresAt - now) / 1000).toInt()),
                Modifier.padding(top = 4.dp), style = t.meta, color = c.ink3,
            )
        }
        ui.error?.let { ErrorLine(it) }
        // A failed request, a denial or an expiry can start over with a fresh ticket.
        if ((ticket == null && ui.error != null) || step.status == PairStatus.DENIED || step.status == PairStatus.EXPIRED) {
            // Pair again reuses onPair, the same callback that opened this page, and is disabled
            // while busy.
            LineButton(stringResource(R.string.pair_again), Modifier.fillMaxWidth().padding(top = 16.dp), enabled = !ui.busy, onClick = cb.onPair)
        }
    }
}

@Composable
private fun Codes(step: EntryStep.Codes, cb: EntryCallbacks) {
    val c = Today.colors
    val clipboard = LocalClipboardManager.current
    // copied uses plain remember, so it resets if the page is recreated; it only swaps the
    // button's label.
    var copied by remember { mutableStateOf(false) }
    PageHead(stringResource(R.string.codes_title))
    Board {
        Text(stringResource(R.string.codes_lead), Modifier.padding(top = 22.dp, bottom = 12.dp), style = Today.type.body, color = c.ink2)
        val aria = stringResource(R.string.codes_aria)
        // The whole panel carries the codes_aria description.
        Panel(Modifier.semantics { contentDescription = aria }) {
            step.codes.forEach {
                Text(it, Modifier.padding(horizontal = 14.dp, vertical = 8.dp), style = Today.type.code, color = c.ink)
            }
        }
        LineButton(
            stringResource(if (copied) R.string.codes_copied else R.string.codes_copy),
            Modifier.fillMaxWidth().padding(top = 16.dp),
        ) {
            // All codes go to the clipboard as one string, one per line, in the order shown.
            clipboard.setText(AnnotatedString(step.codes.joinToString("\n")))
            copied = true
        }
        // onCodesDone is this page's only exit, since it has neither a back icon nor a back
        // handler.
        InkButton(stringResource(R.string.codes_done), Modifier.fillMaxWidth().padding(top = 8.dp), onClick = cb.onCodesDone)
    }
}

/** The scrolling board under a page head, with the shared side gutter. */
@Composable
private fun Board(content: @Composable ColumnScope.() -> Unit) {
    // BoxWithConstraints supplies maxWidth, from which boardGutter picks the side padding. The 40
    // dp bottom pad keeps the last control clear of the edge at the end of the scroll.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = boardGutter(maxWidth))
                .padding(bottom = 40.dp),
            content = content,
        )
    }
}

/** One way in: a title, an optional line under it, the whole row tappable. */
@Composable
private fun Choice(title: String, sub: String?, enabled: Boolean, onClick: () -> Unit) {
    val c = Today.colors
    // Each row is at least 56 dp tall. pressClick comes before the padding, so the whole padded
    // row is the tap target.
    Column(
        Modifier.fillMaxWidth()
            .heightIn(min = 56.dp)
            .pressClick(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        // A disabled row draws its title in ink3, the same tone as the subtitle.
        Text(title, style = Today.type.task, color = if (enabled) c.ink else c.ink3)
        if (sub != null) Text(sub, style = Today.type.meta, color = c.ink3)
    }
}

/** An error in meta type, announced politely. */
@Composable
private fun ErrorLine(@StringRes msg: Int) {
    // Takes a resource id rather than text, so each error shown is one of the app's strings; the
    // live region announces it when it appears.
    Text(
        stringResource(msg),
        Modifier.padding(top = 8.dp).semantics { liveRegion = LiveRegionMode.Polite },
        style = Today.type.meta,
        color = Today.colors.ink,
    )
}
