/*
 * Hosts ToastHost inside TodayTheme in a bare activity and swaps the message it shows through a
 * Compose state, reading the rendered texts once the screen is idle. Sync notices are mapped
 * through noticeToast, a date argument and an undo action are rendered, and failures are mapped
 * through messageFor to string ids. msg and dismissed are shared by the tests and change as each
 * one runs.
 */
package live.today.app.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import java.io.IOException
import java.time.LocalDate
import live.today.app.R
import live.today.app.Screen
import live.today.app.app
import live.today.app.data.SyncNotice
import live.today.app.data.TodayException
import live.today.app.data.TodayException.BadServerAddress.Reason
import live.today.app.ui.theme.TodayTheme
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** ui/Toast.kt: what the toast shows for each sync notice, and the message for each failure. */
@RunWith(RobolectricTestRunner::class)
class ToastTest {
    /**
     * Setting this recomposes ToastHost with the new message; null shows none.
     */
    private val msg = mutableStateOf<ToastMsg?>(null)
    /**
     * Counts the onDismiss calls ToastHost makes.
     */
    private var dismissed = 0
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply {
        setContent { TodayTheme(dark = false) { ToastHost(msg.value, onDismiss = { dismissed++ }) } }
    }
    private val screen = Screen(activity)

    /**
     * Idling lets the recomposition run before the texts are read; every text on screen is
     * returned, so a leftover toast would show up as an extra entry.
     */
    private fun shown(m: ToastMsg): List<String> {
        msg.value = m
        screen.idle()
        return screen.texts()
    }

    @Test
    fun `each sync notice shows its message`() {
        // The same code can read differently by its trailing value (timer.cancel vs timer.pause).
        // A detail, when present, is appended to the message; with none, too_long shows the code
        // itself.
        val cases = listOf(
            SyncNotice(true, "not_running", null, "timer.cancel") to "That timer had already stopped",
            SyncNotice(true, "not_running", null, "timer.pause") to "That timer is not running",
            SyncNotice(true, "start_undone", null) to "The start was undone",
            SyncNotice(true, "cycle", null) to "A task can't be its own step",
            SyncNotice(true, "timing_moved_on", null) to "The timer had already moved on",
            SyncNotice(true, "phase_moved_on", null) to "The timer had already moved to the next phase",
            SyncNotice(false, "deleted", null) to "It was deleted on another device",
            SyncNotice(true, "not_found", null) to "It no longer exists",
            SyncNotice(false, "already_recorded", null) to "Already recorded",
            SyncNotice(false, "note_merged", null) to "The note was merged with another edit",
            SyncNotice(true, "not_undoable", null) to "This can no longer be undone",
            SyncNotice(true, "too_long", "Title is too long") to "Not saved: Title is too long",
            SyncNotice(true, "too_long", null) to "Not saved: too_long",
            SyncNotice(false, "stale", "Newer edit won") to "Replaced by a newer change: Newer edit won",
        )
        // Each notice must show exactly one text, its message.
        assertEquals(cases.map { listOf(it.second) }, cases.map { shown(noticeToast(it.first)) })
    }

    @Test
    fun `a date argument shows as a day title and undo runs once and dismisses`() {
        // A LocalDate argument is shown as a short day title, here "Mar 12".
        assertEquals(listOf("Moved to Mar 12"), shown(ToastMsg(R.string.moved, listOf(LocalDate.of(2025, 3, 12)))))
        var undone = 0
        // Giving an undo adds an "Undo" action next to the message.
        assertEquals(listOf("Deleted Call mom", "Undo"), shown(ToastMsg(R.string.deleted, listOf("Call mom"), undo = { undone++ })))
        screen.click("Undo")
        // One click must run undo once and dismiss once.
        assertEquals(1 to 1, undone to dismissed)
    }

    @Test
    fun `each failure has its message`() {
        val cases = listOf(
            TodayException.Network(IOException("reset")) to "No connection",
            TodayException.RateLimited() to "Too many tries. Wait a moment.",
            TodayException.SignupClosed() to "Sign-ups are closed",
            TodayException.InviteRequired() to "Enter an invite code",
            TodayException.InviteInvalid() to "That invite code is not valid",
            TodayException.BadServerAddress(Reason.EMPTY) to "Enter a server address",
            TodayException.BadServerAddress(Reason.MALFORMED) to "That is not a server address",
            TodayException.BadServerAddress(Reason.HTTP_NOT_ALLOWED) to "The server address must start with https",
            TodayException.Unauthorized() to "Signed out. Please sign in again.",
            TodayException.Server(500, "boom") to "Something went wrong",
            IllegalStateException("x") to "Something went wrong",
        )
        // messageFor yields a string id; an exception with no message of its own, like
        // IllegalStateException here, gets the same generic text as a server error.
        assertEquals(cases.map { it.second }, cases.map { app().getString(messageFor(it.first)) })
    }
}
