/*
 * Turns dates, reminder leads, repeat-day lists, typed times and note text into display strings,
 * taking patterns and wording from Android resources. The date helpers share one Monday-to-Sunday
 * week anchored by mondayOf(today). The other helpers are independent of each other and keep no
 * state.
 */
package live.today.app.ui.detail

import android.content.res.Resources
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import live.today.app.R
import live.today.app.core.mondayOf
import live.today.app.ui.dayTitle
import live.today.app.ui.locale
import live.today.app.ui.repeatLabel
import live.today.app.ui.weekday

// ── Pure helpers ───────────────────────────────────────────────────────────

/** Reminder lead times in minutes; null = "off". */
val LEADS: List<Int?> = listOf(null, 0, 5, 15, 30, 60)

/**
 * repeatChipLabel matches sorted repeat days against this exact list, so a duplicate such as
 * [0,0,1,2,3,4] does not match.
 */
val WORKDAYS = (0..4).toList()
val EVERY_DAY = (0..6).toList()

/**
 * The range is inclusive at both ends, from Monday of today's week through six days later.
 */
fun inWeekOf(d: LocalDate, today: LocalDate): Boolean {
    val mon = mondayOf(today)
    return !d.isBefore(mon) && !d.isAfter(mon.plusDays(6))
}
/** The same test with the day as receiver. */
@JvmName("dayInWeekOf")
fun LocalDate.inWeekOf(today: LocalDate): Boolean = inWeekOf(this, today)
fun monthDay(res: Resources, d: LocalDate): String =
    d.format(DateTimeFormatter.ofPattern(res.getString(R.string.det_md_pattern), locale(res)))

fun dateChipLabel(res: Resources, d: LocalDate, today: LocalDate): String {
    val wd = weekday(res, d)
    // Today and tomorrow are checked before the week test, so a Sunday's tomorrow still reads as
    // tomorrow although it falls in the next week.
    return when {
        d == today -> res.getString(R.string.det_on_today, wd)
        d == today.plusDays(1) -> res.getString(R.string.det_on_tomorrow, wd)
        inWeekOf(d, today) -> "$wd · ${monthDay(res, d)}"
        d.year != today.year ->
            d.format(DateTimeFormatter.ofPattern(res.getString(R.string.det_year_pattern), locale(res))) +
                " · $wd"
        else -> "${dayTitle(res, d)} · $wd"
    }
}

/**
 * Label for a reminder lead in minutes; [compact] picks the short wording.
 */
fun leadLabel(res: Resources, lead: Int?, compact: Boolean = false): String = when {
    lead == null -> res.getString(R.string.rem_off)
    lead == 0 -> res.getString(if (compact) R.string.rem_s_at else R.string.rem_at)
    // Whole hours take the hour wording, so 60 gives 1 hour, while 90 falls through to the minute
    // wording with 90.
    lead % 60 == 0 -> res.getString(if (compact) R.string.rem_s_h else R.string.rem_before_h, lead / 60)
    else -> res.getString(if (compact) R.string.rem_s_min else R.string.rem_before_min, lead)
}

fun repeatChipLabel(res: Resources, days: List<Int>): String =
    if (days.sorted() == WORKDAYS) res.getString(R.string.rep_workdays) else repeatLabel(res, days)

/** Type the time: 930 / 0930 / 9:30 / 9.30 → "09:30"; invalid → null. */
fun parseTypedTime(s: String): String? {
    // One or two hour digits are followed by exactly two minute digits, so "930" splits into hour
    // 9 and minute 30; a full-width colon counts as ":".
    val m = Regex("^(\\d{1,2})[:.]?(\\d{2})$").find(s.trim().replace('\uff1a', ':')) ?: return null
    val h = m.groupValues[1].toInt(); val min = m.groupValues[2].toInt()
    // Locale.ROOT keeps the digits ASCII, and out-of-range values such as "2460" give null.
    return if (h < 24 && min < 60) String.format(Locale.ROOT, "%02d:%02d", h, min) else null
}

private val CJK = Regex("[\u3040-\u30ff\u3400-\u4dbf\u4e00-\u9fff\uac00-\ud7af\uf900-\ufaff]")
private val WORD = Regex("[\\p{L}\\p{N}]+")

/** Word/character count label for a note; null if the note is blank. */
fun noteCountText(res: Resources, text: String): String? {
    if (text.isBlank()) return null
    // For Chinese, punctuation counts too.
    val n = if (locale(res).language == "zh") {
        // Count every non-whitespace char.
        text.count { !it.isWhitespace() }
    } else {
        // Count CJK characters plus runs of letters/digits.
        val cjk = CJK.findAll(text).count()
        // Replacing CJK characters with spaces keeps them from being counted again inside words,
        // so "hi 你好" counts 2 + 1 = 3.
        val words = WORD.findAll(CJK.replace(text, " ")).count()
        cjk + words
    }
    // n is passed twice: once to pick the plural form and once to fill the placeholder.
    return res.getQuantityString(R.plurals.det_note_count, n, n)
}
