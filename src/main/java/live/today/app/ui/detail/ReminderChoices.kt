package live.today.app.ui.detail

import android.content.res.Resources
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import live.today.app.R
import live.today.app.data.Task
import live.today.app.ui.dayTitle
import live.today.app.ui.weekday

// ── the reminder -----------------------------------------------------------------------------

/** The task's reminder, read straight from its stored fields. [Task.remindAt] wins when present (a
 * wall-clock instant); otherwise, when reminders are on and the task has a day and a time,
 * [Task.remindBefore] minutes before start; otherwise off. */
internal fun remindOf(t: Task): Remind = when {
    // A stored instant wins even when the remind flag is off.
    t.remindAt != null -> Remind.At(t.remindAt)
    t.remind && t.day != null && t.time != null -> Remind.Before(t.remindBefore)
    else -> Remind.Off
}

/** When the task starts: its day+time in [zone], or null when it has no day, no time, or a time that
 * doesn't parse. */
internal fun startOf(t: Task, zone: ZoneId): Long? = t.day?.let { d ->
    t.time?.let {
        // An unparseable time yields null, so the task is treated as having no start.
        runCatching {
            LocalDateTime.of(d, LocalTime.parse(it)).atZone(zone).toInstant().toEpochMilli()
        }.getOrNull()
    }
}

/** When a [r] actually fires, in epoch millis: an [Remind.At]'s stored instant, or a [Remind.Before]
 * offset resolved against the task's start. Null when it can't fire (off, or a task without a start).
 * An offset that lands at or before [nowMs] fires at the start instead. */
internal fun fireOf(t: Task, r: Remind, nowMs: Long, zone: ZoneId): Long? = when (r) {
    // For Before, a lead already passed falls back to the start itself. With a 10:00 start, a
    // 30-minute lead and now at 9:45, it fires at 10:00. The start may itself be past.
    Remind.Off -> null
    is Remind.At -> r.atMs
    is Remind.Before -> startOf(t, zone)?.let { b -> (b - r.minutes * 60_000L).let { if (it > nowMs) it else b } }
}

// ── time words (against the clock, so "now" reads right) -------------------------------------

private val H_MM: DateTimeFormatter = DateTimeFormatter.ofPattern("H:mm", Locale.ROOT)

/**
 * java.time moves a wall time that falls in a DST gap forward, so the result is always a real
 * instant. For example, 1200 gives 20:00.
 */
private fun at(day: LocalDate, minOfDay: Int, zone: ZoneId): Long =
    day.atTime(minOfDay / 60, minOfDay % 60).atZone(zone).toInstant().toEpochMilli()

/** One hour ahead of [nowMs], rounded up to a whole minute and then up to a multiple of five minutes.
 * "In an hour" is measured from *now*, not rounded to the hour. */
internal fun inAnHour(nowMs: Long, zone: ZoneId): Long {
    var a = Instant.ofEpochMilli(nowMs + 60 * 60_000L).atZone(zone)
    // Only a partial minute is bumped up, so 7:47:01 becomes 7:48 and then snaps to 7:50, while an
    // exact 7:45:00 stays put.
    if (a.second != 0 || a.nano != 0) a = a.truncatedTo(ChronoUnit.MINUTES).plusMinutes(1)
    // round the minute up to a multiple of five so "7:48" reads as "7:50"
    val snap = (5 - a.minute % 5) % 5
    return a.plusMinutes(snap.toLong()).toInstant().toEpochMilli()
}

/** Quick choices, adapted to what the task has:
 *  • Timed: the lead times before start ([LEADS]), each enabled only while it is still ahead.
 *  • Dated, no time: that day at 09:00 and the evening before at 20:00.
 *  • No date: in an hour (with its when-phrase as suffix), tonight 20:00, tomorrow 09:00.
 * A choice whose moment is not after [nowMs] is marked as no longer available. */
internal fun quickChoices(res: Resources, t: Task, nowMs: Long, zone: ZoneId): List<Quick> {
    // The early return means a task with a day but an unparseable time falls through to the dated
    // choices.
    startOf(t, zone)?.let { b -> // timed: BEFORE start
        return LEADS.filterNotNull().map { m -> Quick(Remind.Before(m), leadLabel(res, m, true), null, b - m * 60_000L > nowMs) }
    }
    t.day?.let { day -> // a date but no time: THAT day, not today
        val morning = at(day, 9 * 60, zone)
        // The evening before may already be past while that day's morning is still ahead, so each
        // is enabled separately.
        val evening = at(day.minusDays(1), 20 * 60, zone)
        return listOf(
            Quick(Remind.At(morning), res.getString(R.string.rem_q_that_day), null, morning > nowMs),
            Quick(Remind.At(evening), res.getString(R.string.rem_q_day_before), null, evening > nowMs),
        )
    }
    // Tonight and tomorrow are counted from the current day in the zone, not from any task date.
    val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
    val hour = inAnHour(nowMs, zone)
    val tonight = at(today, 20 * 60, zone)
    val tomorrow = at(today.plusDays(1), 9 * 60, zone)
    return listOf(
        // "In an hour" is always ahead; its suffix names the actual day and time it lands on.
        Quick(Remind.At(hour), res.getString(R.string.rem_q_hour), whenWord(res, hour, nowMs, zone), true),
        Quick(Remind.At(tonight), res.getString(R.string.rem_q_tonight), null, tonight > nowMs),
        Quick(Remind.At(tomorrow), res.getString(R.string.rem_q_morning), null, tomorrow > nowMs),
    )
}

private fun dateOf(ms: Long, zone: ZoneId): LocalDate = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()
/**
 * The H:mm pattern gives "7:05" with no leading zero, unlike hmOfMinutes.
 */
private fun hmOf(ms: Long, zone: ZoneId): String = Instant.ofEpochMilli(ms).atZone(zone).toLocalTime().format(H_MM)

/** A friendly when-phrase for an instant: today, tomorrow, a weekday within the week, or the day title
 * (with the year only when it isn't this one), followed by the time. */
internal fun whenWord(res: Resources, ms: Long, nowMs: Long, zone: ZoneId): String {
    val day = dateOf(ms, zone)
    val today = dateOf(nowMs, zone)
    // Past days give a negative diff, which falls to the day-title branch.
    val word = when (val diff = ChronoUnit.DAYS.between(today, day)) {
        0L -> res.getString(R.string.rw_today)
        1L -> res.getString(R.string.rw_tomorrow)
        in 2L..6L -> weekday(res, day)
        else -> if (day.year != today.year) "${day.year} ${dayTitle(res, day)}" else dayTitle(res, day)
    }
    return "$word ${hmOf(ms, zone)}"
}

/** ONE human label for an instant: date + weekday + time (year only when it isn't this one). */
internal fun fullWord(res: Resources, ms: Long, nowMs: Long, zone: ZoneId): String {
    val day = dateOf(ms, zone)
    // The year is shown only when it differs from now's year in the same zone.
    val year = if (day.year != dateOf(nowMs, zone).year) "${day.year} " else ""
    return "$year${dayTitle(res, day)} ${weekday(res, day)} ${hmOf(ms, zone)}"
}

/** The label for a reminder kept at a wall-clock instant ([Remind.At]): its when-phrase, worded as a
 * reminder while still ahead and as already passed otherwise. */
internal fun atChipLabel(res: Resources, ms: Long, nowMs: Long, zone: ZoneId): String =
    if (ms > nowMs) res.getString(R.string.rem_at_chip, whenWord(res, ms, nowMs, zone))
    else res.getString(R.string.rem_at_past, whenWord(res, ms, nowMs, zone))

/** The compact chip for a timed task: its time, then its reminder. */
internal fun timeChipLabel(res: Resources, t: Task, nowMs: Long, zone: ZoneId): String {
    val clock = t.time
    val remind = when (val r = remindOf(t)) {
        Remind.Off -> leadLabel(res, null)
        is Remind.Before -> leadLabel(res, r.minutes)
        is Remind.At -> atChipLabel(res, r.atMs, nowMs, zone)
    }
    return "$clock · $remind"
}

// ── a ROUTINE's rule (time-of-day, no date) --------------------------------------------------
//
// A rule's reminder offset is counted in minutes from the start of its own day: non-negative means
// "at HH:mm" on that day, negative means some days before, at a time of day.

/** A minute-of-day as "HH:mm". */
internal fun hmOfMinutes(m: Int): String = "%02d:%02d".format(Locale.ROOT, m / 60, m % 60)

/** A rule's reminder offset [m] as words: "at HH:mm" when non-negative, otherwise the number of days
 * before (rounded up) and the time of day on that day. */
internal fun offsetLabel(res: Resources, m: Int): String {
    if (m >= 0) return res.getString(R.string.rule_rem_at, hmOfMinutes(m))
    // Ceiling division of the days before: -240 gives n=1 at 20:00, -1440 gives n=1 at 00:00, and
    // -1441 gives n=2 at 23:59.
    val n = (-m + 1440 - 1) / 1440
    return res.getQuantityString(R.plurals.rule_rem_days, n, n, hmOfMinutes(m + n * 1440))
}

/** The compact chip for a rule: its time, then its reminder. Without a time it is the offset alone,
 * or empty when there is no offset either. */
internal fun ruleTimeLabel(res: Resources, t: Task): String {
    val offset = t.remindOffsetMin
    // The rule offset takes precedence over the lead time whenever it is set.
    val remind = if (offset != null) offsetLabel(res, offset) else leadLabel(res, if (t.remind) t.remindBefore else null)
    return when {
        t.time != null -> "${t.time} · $remind"
        // With neither a time nor an offset the chip is empty.
        offset != null -> remind
        else -> ""
    }
}

/** The reminder row's summary for ANY rule: the offset (+ its note) when set, else the lead-time word
 * when reminders are on and the task has a time, else off. */
internal fun ruleRemindSummary(res: Resources, t: Task): String {
    val offset = t.remindOffsetMin
    return when {
        offset != null -> "${offsetLabel(res, offset)} · ${res.getString(R.string.rule_rem_note)}"
        // The lead-time word appears only when reminders are on and a time exists. Otherwise the
        // summary reads off.
        t.remind && t.time != null -> "${leadLabel(res, t.remindBefore)} · ${res.getString(R.string.rem_sum_time)}"
        else -> res.getString(R.string.rem_sum_off)
    }
}

/** One reminder row's summary line: WHEN it fires, then WHERE it lands, then the quiet promise, joined
 * by " · ". The fire moment uses the shared full word so the clock reads the same here as on the chip. */
internal fun remindSummary(res: Resources, t: Task, nowMs: Long, zone: ZoneId): String {
    val r = remindOf(t)
    val fire = fireOf(t, r, nowMs, zone)
    if (fire == null) return res.getString(R.string.rem_sum_off)
    // Only an At reminder is reported as passed. A Before reminder's fire is its clamped moment
    // and goes on to the full summary.
    if (r is Remind.At && fire <= nowMs) return res.getString(R.string.rem_sum_passed)
    val resume = when (r) {
        is Remind.Before -> res.getString(R.string.rem_sum_time)
        else -> if (t.day != null) res.getString(R.string.rem_sum_day) else null
    }
    return listOfNotNull(
        res.getString(R.string.rem_sum_fire, fullWord(res, fire, nowMs, zone)),
        res.getString(R.string.rem_sum_where),
        res.getString(R.string.rem_sum_quiet),
        resume,
    ).joinToString(" · ")
}
