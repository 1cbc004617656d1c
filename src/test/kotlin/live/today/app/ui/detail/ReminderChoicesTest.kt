/*
 * Checks the reminder helpers against fixed clock times in UTC. remindOf decides which reminder a
 * task has and fireOf when it rings, quickChoices builds the choices offered at a given now, and
 * the label functions turn the same values into words. RuleTimePanel is then composed inside a
 * bare activity with its callbacks recording into one list, so both the order of calls and what is
 * sent when the panel leaves composition can be checked.
 */
package live.today.app.ui.detail

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import live.today.app.Screen
import live.today.app.app
import live.today.app.data.Task
import live.today.app.data.TaskStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The reminder choices and words (ReminderChoices.kt) and a rule's time and reminder panel (RuleTime.kt). */
@RunWith(RobolectricTestRunner::class)
class ReminderChoicesTest {
    /**
     * The app's own resources, so labels are compared as the exact English strings.
     */
    private val res = app().resources
    /**
     * With UTC, epoch milliseconds match the clock times written in the asserts, with no zone
     * shift.
     */
    private val zone = ZoneOffset.UTC
    private val today = LocalDate.of(2025, 3, 12) // a Wednesday
    /**
     * Epoch milliseconds for a clock time on a day, by default today, read in zone.
     */
    private fun at(hm: String, day: LocalDate = today) = day.atTime(LocalTime.parse(hm)).toInstant(zone).toEpochMilli()
    /**
     * One second past the minute. That is why "In an hour" shows 8:50: 07:47:01 plus an hour is
     * rounded up to the next five minutes, while inAnHour from 07:45 gives exactly 08:45.
     */
    private val now = at("07:47:01")
    /**
     * Builds a task with a 15-minute lead and no reminder, day or time unless given.
     */
    private fun task(day: LocalDate? = null, time: String? = null, remind: Boolean = false, before: Int = 15, at: Long? = null, offset: Int? = null) =
        Task("t", "Stretch", TaskStatus.PENDING, day = day, time = time, remind = remind, remindBefore = before, remindAt = at, remindOffsetMin = offset)

    @Test
    fun `the reminder a task has, and when it fires`() {
        // A set remindAt wins even with remind off.
        assertEquals(Remind.At(5L), remindOf(task(today, "08:00", remind = false, at = 5L)))
        assertEquals(Remind.Before(15), remindOf(task(today, "08:00", remind = true)))
        // Without a day there is nothing to count a lead from, so remind on still gives Off.
        assertEquals(Remind.Off, remindOf(task(null, "08:00", remind = true)))
        val t = task(today, "08:00", remind = true, before = 30)
        // 08:00 less a 30-minute lead is 07:30, still ahead of a 07:00 now.
        assertEquals(at("07:30"), fireOf(t, Remind.Before(30), at("07:00"), zone))
        // A lead already passed fires at the start.
        assertEquals(at("08:00"), fireOf(t, Remind.Before(30), now, zone))
        // A time that does not parse as HH:mm gives no fire time.
        assertNull(fireOf(task(today, "8 am"), Remind.Before(30), now, zone))
    }

    @Test
    fun `quick choices are lead times for a timed task, that morning or the evening before for a dated one, else soon`() {
        fun leads(t: Task) = quickChoices(res, t, now, zone).map { it.label to it.enabled }
        // A lead is enabled only while its ring time is after 07:47:01. At start (08:00) and 5m
        // (07:55) qualify; 15m (07:45) and longer have passed.
        assertEquals(
            listOf("At start" to true, "5m" to true, "15m" to false, "30m" to false, "1h" to false),
            leads(task(today, "08:00")),
        )
        val tomorrow = today.plusDays(1)
        // At 21:00 the evening-before time of 20:00 has passed, so that choice is disabled while
        // the next morning's 09:00 stays open.
        assertEquals(
            listOf(Quick(Remind.At(at("09:00", tomorrow)), "That morning", null, true), Quick(Remind.At(at("20:00")), "The evening before", null, false)),
            quickChoices(res, task(tomorrow), at("21:00"), zone),
        )
        // An unparsable time leaves the task as dated but untimed, so it gets the two day choices.
        assertEquals(listOf("That morning" to true, "The evening before" to true), leads(task(tomorrow, "25:00")))
        assertEquals(
            listOf(
                Quick(Remind.At(at("08:50")), "In an hour", "Today 8:50", true),
                Quick(Remind.At(at("20:00")), "Tonight", null, true),
                Quick(Remind.At(at("09:00", tomorrow)), "Tomorrow morning", null, true),
            ),
            quickChoices(res, task(), now, zone),
        )
        // At 21:00 only Tonight (20:00) has passed.
        assertEquals(listOf(true, false, true), quickChoices(res, task(), at("21:00"), zone).map { it.enabled })
        assertEquals(at("08:45"), inAnHour(at("07:45"), zone))
    }

    @Test
    fun `when words, chips and summaries`() {
        // Today and tomorrow get words, days in the coming week a weekday, later or past days
        // month and day, and another year adds the year. Hours carry no leading zero.
        assertEquals(
            listOf("Today 20:00", "Tomorrow 9:05", "Sat 9:00", "Mar 19 9:00", "Mar 11 9:00", "2026 Jan 2 9:00"),
            listOf(at("20:00"), at("09:05", today.plusDays(1)), at("09:00", today.plusDays(3)), at("09:00", today.plusDays(7)),
                at("09:00", today.minusDays(1)), at("09:00", LocalDate.of(2026, 1, 2))).map { whenWord(res, it, now, zone) },
        )
        // The chip says "Remind" for a time ahead and "Was due" for one already past.
        assertEquals("Remind Today 20:00" to "Was due Today 7:00", atChipLabel(res, at("20:00"), now, zone) to atChipLabel(res, at("07:00"), now, zone))
        assertEquals("08:00 · 15 min before", timeChipLabel(res, task(today, "08:00", remind = true), now, zone))
        assertEquals("No reminder", remindSummary(res, task(today, "08:00"), now, zone))
        // A fixed reminder time before now is reported as passed, not as a ring time.
        assertEquals("Already passed", remindSummary(res, task(today, at = at("07:00")), now, zone))
        // A 15-minute lead on 10:00 rings at 9:45. A lead moves with the time, while a fixed time
        // on a dated task moves with the date.
        assertEquals(
            "Rings Mar 12 Wed 9:45 · As a notification · Silent otherwise · Moves with the time",
            remindSummary(res, task(today, "10:00", remind = true), now, zone),
        )
        assertEquals(
            "Rings Mar 13 Thu 9:00 · As a notification · Silent otherwise · Moves with the date",
            remindSummary(res, task(today.plusDays(1), at = at("09:00", today.plusDays(1))), now, zone),
        )
    }

    @Test
    fun `a rule's reminder offset in words`() {
        // The offset counts minutes from midnight of the day. 480 is 08:00; -240 is 1440-240 =
        // 1200, so 20:00 the day before; -1441 is 2×1440 less 1439, so 23:59 two days before.
        assertEquals(
            listOf("At 08:00", "1 day before at 20:00", "1 day before at 00:00", "2 days before at 23:59"),
            listOf(480, -240, -1440, -1441).map { offsetLabel(res, it) },
        )
        // A rule with a time puts it before its offset, lead or "No reminder". Without a time only
        // the offset shows, and with neither the label is empty.
        assertEquals(
            listOf("07:00 · At 08:00", "07:00 · 15 min before", "07:00 · No reminder", "1 day before at 20:00", ""),
            listOf(task(time = "07:00", offset = 480), task(time = "07:00", remind = true), task(time = "07:00"), task(offset = -240), task())
                .map { ruleTimeLabel(res, it) },
        )
        assertEquals(
            listOf("At 08:00 · Same for every day", "15 min before · Moves with the time", "No reminder"),
            listOf(task(offset = 480), task(time = "07:00", remind = true), task(remind = true)).map { ruleRemindSummary(res, it) },
        )
    }

    @Test
    fun `a rule's time panel takes lead squares with a time, a picked clock time, and typed times`() {
        // Every callback the panel fires, in order, as a name and its value.
        val calls = mutableListOf<Pair<String, Any?>>()
        // Setting this to null removes the panel from composition, which is when a typed time is
        // sent.
        val shown = mutableStateOf<Task?>(task(time = "07:00", remind = true))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            val first = remember { FocusRequester() }
            shown.value?.let { t ->
                RuleTimePanel(t, false, first, t.time == null, { calls += "time" to it }, { calls += "remind" to it },
                    { calls += "at" to it }, { calls += "done" to null })
            }
        }
        val screen = Screen(activity)
        screen.waitFor("15 min before · Moves with the time")
        // 30m sends a 30-minute lead, No reminder sends null, and the hour square 08 sets the
        // rule's time to 08:00.
        listOf("30m", "No reminder", "08").forEach(screen::click)
        screen.click("Pick a reminder time")
        // 06 from the clock picker is sent as the offset 6×60 = 360.
        screen.click("06", last = true)
        screen.type("Type a reminder time", "7:45")
        screen.click("Clear time")
        assertEquals(
            listOf("remind" to 30, "remind" to null, "time" to "08:00", "at" to 360, "time" to null, "done" to null),
            calls,
        )
        // A typed time is kept when the panel goes; one equal to the offset is not sent again.
        shown.value = null
        screen.idle()
        // The typed 7:45 becomes 7×60+45 = 465 minutes.
        assertEquals("at" to 465, calls.last())
        calls.clear()
        shown.value = task(offset = 465)
        screen.waitFor("At 07:45 · Same for every day")
        // Without a time there are no lead squares, and the last one shows the offset.
        assertEquals(false to true, screen.has("At start") to screen.has("At 07:45, Change"))
        screen.type("Type a reminder time", "07:45")
        screen.click("07", last = true)
        screen.click("08", last = true)
        shown.value = null
        screen.idle()
        // Only 525 (8×60+45) is recorded: picking 08 keeps the 45 typed minutes, and 465, equal to
        // the offset already held, is never sent.
        assertEquals(listOf("at" to 525), calls)
    }
}
