/*
 * Tests ReviewViewModel, built over StandIn's repository and clock, for the week it shows, draft
 * versus saved text, and the device named as writer. Each test writes through the repository or
 * through a second device from st.laptop(), then waits with st.synced() until the stub server has
 * the data and the reply is pulled. Next it polls review.stat through shown() until the wanted
 * week and numbers arrive. ui() folds that stat and the device list into the page state the
 * assertions read. The last test launches the weekly prompt's intent on a screen, then calls
 * openWeek directly.
 */
package live.today.app.ui.review

import android.os.Looper
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import live.today.app.R
import live.today.app.core.mondayOf
import live.today.app.data.ReviewText
import live.today.app.data.TimeLog
import live.today.app.data.WeekReview
import live.today.app.app
import live.today.app.eventually
import live.today.app.prompts.PromptAction
import live.today.app.prompts.PromptCard
import live.today.app.prompts.PromptLaunch
import live.today.app.ui.StandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The review page's model as MainRoute builds it: the stand-in's week numbers beside the synced reviews. */
@RunWith(RobolectricTestRunner::class)
class ReviewViewModelTest {
    private val st = StandIn()
    /**
     * stat is handed to st.watch when the model is built, before any test step, so shown() can
     * poll its value from the start.
     */
    private val review = ReviewViewModel(st.repo, st.container.clock).also { st.watch(it.stat) }
    /**
     * The Monday of today keys this week; lastWeek is the Monday before, and every week the model
     * loads is keyed by its Monday.
     */
    private val thisWeek = mondayOf(st.today)
    private val lastWeek = thisWeek.minusWeeks(1)

    @After fun stop() = st.close()

    /** The page as MainPages shows it, with the device list it passes. */
    private fun ui() = review.uiOf(review.stat.value, st.repo.devices.value)

    /**
     * Polls until the loaded review is for week and passes check, then returns it; a value for
     * another week, or one from before a sync, is skipped rather than failing the test.
     */
    private fun shown(week: LocalDate, check: (WeekReview) -> Boolean = { true }) =
        eventually { review.stat.value.value?.takeIf { it.stats.weekStart == week && check(it) } }

    @Test
    fun `weeks step through the server's numbers and the review another device wrote, named by its device`() {
        runBlocking {
            // 09:00 to 10:30 on last week's Monday gives that week 90 focused minutes; the task
            // done today gives this week 1 completed.
            st.repo.logTime(TimeLog(lastWeek, "09:00", "10:30", st.repo.addTask("Write", lastWeek)))
            st.repo.complete(st.repo.addTask("Ship", st.today))
        }
        val laptop = st.laptop()
        // The laptop saves last week's review; syncing the laptop first and then this device
        // brings that review into this device's store.
        runBlocking { laptop.saveReview(ReviewText(big = "Moved house", plan = listOf("Unpack")), lastWeek) }
        st.synced(laptop)
        st.synced()

        shown(thisWeek) { it.stats.completed == 1 }
        assertEquals(thisWeek to true, ui().week to ui().isCurrent)
        review.step(-1)
        val last = shown(lastWeek) { it.stats.focusedMinutes == 90 }
        // Last week has 0 completed, since Ship was finished today, and 1 version, the laptop's.
        assertEquals(listOf(0, 1), listOf(last.stats.completed, last.versions))
        // The plan comes back padded to three entries with empty strings, and unwritten fields
        // read as empty.
        assertEquals(ReviewText("Moved house", "", "", listOf("Unpack", "", "")), ui().text)
        assertEquals(lastWeek to false, ui().week to ui().isCurrent)
        // ReviewBy names the writer from the device list, so this waits until that list has
        // loaded.
        assertEquals(ReviewBy.Written("Laptop", true, false, last.savedAt), eventually { ui().by?.takeIf { st.repo.devices.value != null } })
        review.step(1)
        // This week's lastPlan carries the plan written for last week.
        assertEquals(listOf("Unpack"), shown(thisWeek).lastPlan)
    }

    @Test
    fun `an edit stays a draft until saved, then is this device's review, also on the other device`() {
        val text = ReviewText("Shipped", "Tests", "Sleep more", listOf("Ship", "", "Rest"))
        shown(thisWeek)
        review.edit(text)
        // edit alone changes the text but leaves saved false and by null: nothing is written until
        // save().
        assertEquals(text to false, ui().text to ui().saved)
        assertNull(ui().by)
        review.save()
        eventually { review.toast.value?.text == R.string.rv_toast }
        st.synced()
        val saved = shown(thisWeek) { it.versions == 1 }
        eventually { st.repo.devices.value }
        assertEquals(ReviewBy.Written(st.container.device.name, true, false, saved.savedAt), ui().by)
        assertEquals(true, ui().saved)
        val other = runBlocking { st.laptop().review(thisWeek).first { it.value?.versions == 1 } }.value!!
        // On the laptop the empty middle plan entry is gone: Ship, Rest, then the padding.
        assertEquals(ReviewText("Shipped", "Tests", "Sleep more", listOf("Ship", "Rest", "")), other.text)
    }

    @Test
    fun `the weekly prompt opens the week it is about, however long the server takes, and a week to come or none opens this one`() {
        // ahead is the offset from the real clock, so this puts the app at 19:00 on last week's
        // Sunday (Monday plus six days) in the repository's zone.
        st.ahead = lastWeek.plusDays(6).atTime(19, 0).atZone(st.repo.zone).toInstant().toEpochMilli() - System.currentTimeMillis()
        val card = PromptCard("weekly:$lastWeek", "weekly", "Weekly review", "", listOf(PromptAction("open_review", "Review")), null)
        // The launch and 20 looper steps of 50 ms (one second in all) run while st.stub's lock is
        // held.
        val screen = synchronized(st.stub) {
            st.open(PromptLaunch.reviewIntent(app(), card)).also { s -> repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); s.idle() } }
        }
        // rev_week_other is shown only when the open week is not the current one.
        screen.waitFor(app().getString(R.string.rev_week_other))
        // A Friday inside last week opens last week, keyed by its Monday.
        review.openWeek(lastWeek.plusDays(4))
        shown(lastWeek)
        // A date a week ahead falls back to this week, as does null below.
        review.openWeek(st.today.plusDays(7))
        shown(thisWeek)
        review.openWeek(lastWeek)
        shown(lastWeek)
        review.openWeek(null)
        shown(thisWeek)
    }
}
