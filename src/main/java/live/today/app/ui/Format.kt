/*
 * Turns a Live session's timing state, raw timestamps and durations into display strings, taking
 * wording from Android string resources. The clock and phase text build on each other: mmss
 * formats seconds, targetText and pomoText feed sideText and phaseLabel, and the idle, device-seen
 * and repeat texts fall back to dayTitle and locale for dates. Resource-driven date patterns use
 * the configuration's first locale, while clock times use a fixed HH:mm in Locale.ROOT. capped
 * splits a list into shown and folded rows, with BACKGROUND_ROWS as the default budget.
 */
package live.today.app.ui

import android.content.res.Resources
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.max
import live.today.app.R
import live.today.app.data.Live
import live.today.app.data.LiveMode

/** mm:ss / h:mm:ss — 随耗时加长自然增一位。*/
internal fun mmss(total: Int): String {
    // Negative totals are clamped to zero, so no minus sign appears; for example 3725 gives h=1,
    // m=2, s=5 and prints 1:02:05, while 125 prints 2:05.
    val t = total.coerceAtLeast(0)
    val h = t / 3600
    val m = (t % 3600) / 60
    val s = t % 60
    return if (h > 0) "%d:%02d:%02d".format(Locale.ROOT, h, m, s)
    else "%d:%02d".format(Locale.ROOT, m, s)
}

internal fun clockText(l: Live, now: Long): String = mmss(l.elapsedSecondsAt(now))

/** 目标态：目标时长，或溢出时长。*/
internal fun targetText(res: Resources, l: Live, now: Long): String? {
    val tgt = l.targetSeconds ?: return null
    // Target seconds round to whole minutes, so 1530 s gives 25.5, which rounds to 26.
    val target = res.getString(R.string.target_of, Math.round(tgt / 60f))
    if (l.isPomodoroWork) {
        // 专注块未满时显示目标；满块后由番茄标签接管（见 sideText）
        return if (l.pomoBlocksAt(now) == 0) target else null
    }
    val over = l.elapsedSecondsAt(now) - tgt
    // Overrun minutes are floored but never below 1, so 30 s over shows 1 and 150 s over shows 2;
    // with over exactly 0 the plain target is still shown.
    return if (over > 0) res.getString(R.string.over_of, max(1, over / 60)) else target
}

/** 第几颗番茄：有计划时带总数（第 N 个/共 M 个），否则只给序号。*/
internal fun pomoText(res: Resources, l: Live, now: Long): String {
    val no = l.pomoNoAt(now)
    // max(plan, no) keeps the total from falling below the current number, so a plan of 4 at the
    // sixth tomato passes 6 and 6.
    return l.pomoPlan?.let { plan ->
        res.getString(R.string.phase_pomo, no, max(plan, no))
    } ?: res.getString(R.string.phase_pomo_free, no)
}

/** 进度文案：番茄钟的"第N个番茄"，否则目标/溢出。*/
internal fun sideText(res: Resources, l: Live, now: Long): String? =
    if (l.pomoBlocksAt(now) > 0) pomoText(res, l, now) else targetText(res, l, now)

/** 预览上限 [budget]，兼作"已展开"标记（open）。*/
internal fun <T> capped(items: List<T>, budget: Int = BACKGROUND_ROWS, open: Boolean = false): Capped<T> =
    if (!open && items.size > budget) Capped(items.take(budget - 1), items.drop(budget - 1))
    else Capped(items, emptyList())

/**
 * Elapsed seconds are floored to minutes, with at least 1, so a 20 s session reports 1 minute.
 */
internal fun elapsedMinutes(l: Live, now: Long): Int =
    (l.elapsedSecondsAt(now) / 60).coerceAtLeast(1)

/** 阶段/环节行。*/
internal fun phaseLabel(res: Resources, l: Live, now: Long): String {
    // Computed once because both the rest-timer branch and the suffix for the other modes reuse
    // it.
    val target = targetText(res, l, now)
    if (l.isRestTimer) {
        // 未超时且有目标时显示休息目标，否则沿用目标文案
        val base = if (l.overrunAt(now) <= 0 && target != null)
            // restTarget is in seconds and is rounded to minutes; a null restTarget is treated as
            // 0.
            res.getString(R.string.rest_target, Math.round((l.restTarget ?: 0) / 60f))
        else target ?: ""
        return base
    }
    val tgt = target?.let { " · $it" } ?: ""
    // Branch order matters: an unstarted pomodoro returns early and so never gets the paused
    // prefix, and isBreak is tested before the general pomodoro case so a pomodoro break shows the
    // break label.
    val label = when {
        l.mode == LiveMode.POMODORO && l.notStarted ->
            return "${pomoText(res, l, now)} · ${res.getString(R.string.not_started)}$tgt"
        l.isBreak -> res.getString(R.string.phase_break) + tgt
        l.mode == LiveMode.POMODORO -> pomoText(res, l, now) + tgt
        l.mode == LiveMode.STEP ->
            (if (l.crumb.isNotEmpty()) l.crumb.joinToString(" › ") + " · " else "") +
                res.getString(R.string.phase_step, l.stepIndex, l.stepTotal)
        else -> res.getString(R.string.timing)
    }
    // The paused prefix reaches every label except the rest timer and the unstarted pomodoro,
    // which both returned earlier.
    return if (l.paused) "${res.getString(R.string.paused)} · $label" else label
}

/** 标题：休息/间歇用固定标题，否则取日程标题。*/
internal fun liveTitle(res: Resources, l: Live): String =
    when {
        l.isRestTimer -> res.getString(R.string.rest_title)
        l.isBreak -> res.getString(R.string.break_title)
        else -> l.title
    }

/** 空闲起点——当天用时间、昨天标「昨天」、同年用日、跨年用年月日。*/
internal fun idleSinceText(
    res: Resources,
    sinceMs: Long,
    nowMs: Long,
    zone: ZoneId = ZoneId.systemDefault(),
): String {
    val d = Instant.ofEpochMilli(sinceMs).atZone(zone)
    // 固定 HH:mm，不随设备的 12/24 小时设置
    val t = d.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT))
    val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
    val date = d.toLocalDate()
    val stamp =
        when {
            // A date of today or later shows only the time; yesterday gets its own string, earlier
            // dates in the same year use dayTitle, and older ones use the year pattern.
            date.compareTo(today) >= 0 -> t

            date == today.minusDays(1) -> res.getString(R.string.idle_yesterday, t)

            date.year == today.year -> res.getString(R.string.idle_on_day, dayTitle(res, date), t)

            else ->
                res.getString(
                    R.string.idle_on_day,
                    date.format(
                        DateTimeFormatter.ofPattern(
                            res.getString(R.string.det_year_pattern),
                            locale(res),
                        ),
                    ),
                    t,
                )
        }
    // 以 ASCII 数字/字母开头用 idle_since，否则用 idle_since_word
    val esp =
        if (stamp.firstOrNull()?.let { it in '0'..'9' || it in 'A'..'Z' || it in 'a'..'z' } == true) R.string.idle_since else R.string.idle_since_word
    return res.getString(esp, stamp)
}

/** 时长（毫秒）→ 分钟文案：≥60 分钟用时分格式。*/
internal fun durationText(res: Resources, millis: Long): String {
    // Milliseconds are truncated to whole minutes, so 3,659,999 ms is 60 minutes and passes 1 and
    // 0 to hm, while anything under 60,000 ms passes 0.
    val m = (millis / 60000).toInt()
    return if (m >= 60) res.getString(R.string.hm, m / 60, m % 60) else res.getString(R.string.m, m)
}

/** 当前资源配置的首选语言环境。*/
internal fun locale(res: Resources): Locale =
    res.configuration.locales[0] ?: Locale.getDefault()

internal fun dayTitle(res: Resources, d: LocalDate): String =
    d.format(DateTimeFormatter.ofPattern(res.getString(R.string.date_pattern), locale(res)))

internal fun weekday(res: Resources, d: LocalDate): String =
    d.dayOfWeek.getDisplayName(TextStyle.SHORT, locale(res))

/** 最近上报时刻的相对呈现：刚刚/分钟/小时，超过一天给日期。*/
internal fun seenText(res: Resources, at: Long?, now: Long): String {
    if (at == null) return res.getString(R.string.dev_seen_never)
    // Whole seconds since the report; for example 7,300 s falls under 86,400 and shows 2 hours. A
    // timestamp later than now gives a negative value and is shown as now.
    val s = (now - at) / 1000
    return when {
        s < 60 -> res.getString(R.string.dev_seen_now)
        s < 3600 -> res.getString(R.string.dev_seen_min, (s / 60).toInt())
        s < 86400 -> res.getString(R.string.dev_seen_hour, (s / 3600).toInt())
        else -> dayTitle(res, Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).toLocalDate())
    }
}

internal fun monthTitle(res: Resources, d: LocalDate): String =
    d.format(DateTimeFormatter.ofPattern(res.getString(R.string.month_pattern), locale(res)))

/**
 * Minutes of 60 or more are split for hm, so 135 passes 2 and 15.
 */
internal fun minutesText(res: Resources, minutes: Int): String =
    if (minutes >= 60) res.getString(R.string.hm, minutes / 60, minutes % 60)
    else res.getString(R.string.m, minutes)

/** 秒级用时的呈现：1–29 秒记「<1分钟」，其余四舍五入到分钟。*/
internal fun secondsText(res: Resources, seconds: Long): String =
    if (seconds in 1..29) res.getString(R.string.lt1m)
    else minutesText(res, ((seconds + 30) / 60).toInt())

/** 重复规则的呈现：按星期下标查 rep_days 词表。*/
internal fun repeatLabel(res: Resources, days: List<Int>): String {
    // Each day value is used directly as an index into rep_days. The 0 and 7 cases look only at
    // the list size, and other lists are sorted before joining.
    val names = res.getStringArray(R.array.rep_days)
    // With a Chinese locale, day names are joined with no separator; other languages use a single
    // space.
    val sep = if (locale(res).language == "zh") "" else " "
    return when (days.size) {
        0 -> res.getString(R.string.det_no_rep)

        7 -> res.getString(R.string.rep_every)

        else -> res.getString(
            R.string.rep_weekly,
            days.sorted().joinToString(sep) { names[it] },
        )
    }
}

/**
 * Preset category keys map to localized resource names; any other string, including custom
 * categories, is returned unchanged.
 */
internal fun categoryName(res: Resources, c: String): String =
    when (c) {
        "未分类" -> res.getString(R.string.cat_none)
        "工作" -> res.getString(R.string.cat_work)
        "学习" -> res.getString(R.string.cat_study)
        "生活" -> res.getString(R.string.cat_life)
        "健康" -> res.getString(R.string.cat_health)
        "睡眠" -> res.getString(R.string.cat_sleep)
        else -> c
    }

/** 时刻的 HH:mm 呈现（系统时区）。*/
internal fun clockTime(at: Long): String =
    Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).toLocalTime()
        .format(DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT))

/** 预设分类。*/
internal val PresetCategories = listOf("工作", "学习", "生活", "健康", "睡眠")

/** [capped] 的默认预算：前 N-1 条 + 其余收起。*/
internal const val BACKGROUND_ROWS = 3
