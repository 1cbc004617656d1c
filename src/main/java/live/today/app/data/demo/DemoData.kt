/*
 * Builds fixed demo content placed relative to a caller-supplied today: tasks and subtasks, repeat
 * rules with per-day status for the current week, a per-day grid of 48 half-hour cells, week
 * statistics and paired devices. For a day, farm fills the cells from preset patterns, lets fill
 * overlay matching TimeLog entries, and passes the cells and the set of imported cell indices to
 * coverageOf. coverageOf turns them into focus and rest seconds and blank gaps. weekStats picks
 * one of two fixed number sets and has weekCoverage derive seven DayShares from them. Every call
 * builds new lists, so there is no state shared between calls.
 */
package live.today.app.data.demo

import java.time.LocalDate
import java.time.ZoneId
import live.today.app.core.mondayOf
import live.today.app.data.CoverageCell
import live.today.app.data.DayCoverage
import live.today.app.data.DayShares
import live.today.app.data.Device
import live.today.app.data.DeviceKind
import live.today.app.data.FarmCell
import live.today.app.data.FarmDay
import live.today.app.data.FarmTask
import live.today.app.data.Gap
import live.today.app.data.RepeatRule
import live.today.app.data.ReviewText
import live.today.app.data.Shares
import live.today.app.data.Task
import live.today.app.data.TaskRef
import live.today.app.data.TaskStatus
import live.today.app.data.TimeLog
import live.today.app.data.WeekCoverage
import live.today.app.data.WeekStats

/** Demo 模式的演示数据。 */
object DemoData {

    /**
     * A negative delta moves the date back, so -1 is yesterday and 10 is ten days ahead.
     */
    private fun shiftDays(date: LocalDate, delta: Long): LocalDate = date.plusDays(delta)

    /**
     * These ids match entries built below: t-report, t-grocery and t-move in tasks, and r-run as
     * the id of the running rule and the seriesId of the t-run task.
     */
    const val RUNNING_ID = "t-report"
    const val GROCERY_ID = "t-grocery"
    const val MOVE_ID = "t-move"
    const val RUN_RULE_ID = "r-run"
    const val PAIR_CODE = "482913"

    /** 上周复盘的示例文本。 */
    val lastWeekReview = ReviewText(
        big = "tooo 改名上线，官网和 App 都能打开。",
        wins = "官网下载页放上了 Windows、Mac 和安卓的安装包。",
        reflection = "一周有四天在修发版的问题，计划里的事做得少。",
        plan = listOf("发 0.5.1", "主动提醒服务器", "周报模板"),
    )

    /** 本周复盘的示例文本。 */
    val review = ReviewText(
        big = "搬家的事定下来了，月底前要搬完。",
        wins = "方案初稿按时交了；晨跑坚持了 6 天。",
        reflection = "",
        plan = listOf("周三前订好搬家公司", "写完季度报告", ""),
    )

    /**
     * Every dated task is placed relative to today, so the overdue, tomorrow, later and done
     * groups keep their meaning on any day; inbox tasks and the last done task have no day.
     */
    fun tasks(today: LocalDate): List<Task> {
        // These three tasks point back to t-move through parentId and are attached to it as its
        // steps, not listed at top level.
        val subtasks = listOf(
            Task("s-list", "列物品清单", TaskStatus.DONE, parentId = "t-move", pomodoros = 1, pomosDone = 1, seconds = 1620, crumb = listOf("搬家准备")),
            Task("s-mover", "订搬家公司，问清楚报价", TaskStatus.PENDING, parentId = "t-move", pomodoros = 1, crumb = listOf("搬家准备")),
            Task("s-pack", "打包书房", TaskStatus.PENDING, parentId = "t-move", pomodoros = 2, crumb = listOf("搬家准备")),
        )
        return listOf(
            // 进行中
            Task("t-report", "写周报", TaskStatus.IN_PROGRESS, day = today, pomodoros = 3, pomosDone = 1, seconds = 1500,
                note = "重点写本周上线的三件事，附上数据截图。", category = "工作"),
            Task("t-move", "搬家准备", TaskStatus.IN_PROGRESS, day = today, steps = subtasks,
                note = "月底前搬完，新家钥匙 25 号拿。", category = "生活"),
            // 待办
            Task("t-landlord", "回复房东消息", TaskStatus.PENDING, day = today, pomodoros = 1),
            Task("t-grocery", "去超市买菜", TaskStatus.PENDING, day = today, time = "18:30", remind = true, remindBefore = 15,
                note = "牛奶、鸡蛋、青菜、猫粮"),
            Task("t-run", "晨跑 5 公里", TaskStatus.DONE, day = today, pomodoros = 1, pomosDone = 1, seconds = 1680,
                repeat = (0..6).toList(), category = "健康", seriesId = RUN_RULE_ID),
            // 过期未完成
            Task("t-bill", "交水电费", TaskStatus.PENDING, day = shiftDays(today, -1)),
            Task("t-mom", "给妈妈打电话", TaskStatus.PENDING, day = shiftDays(today, -2), pomodoros = 1),
            // 明天
            Task("t-dentist", "约牙医复查", TaskStatus.PENDING, day = shiftDays(today, 1)),
            // 之后几天
            Task("t-quarter", "交季度报告", TaskStatus.PENDING, day = shiftDays(today, 3), time = "15:00", pomodoros = 4,
                remind = true, remindBefore = 30, category = "工作"),
            Task("t-dinner", "朋友生日聚餐", TaskStatus.PENDING, day = shiftDays(today, 6), time = "19:00", remind = true,
                remindBefore = 60),
            Task("t-lease", "续签房租合同", TaskStatus.PENDING, day = shiftDays(today, 10)),
            // 已完成
            Task("t-expense", "提交报销单", TaskStatus.DONE, day = shiftDays(today, -6), pomodoros = 1, pomosDone = 1, seconds = 1500, category = "工作"),
            Task("t-bike", "修自行车", TaskStatus.DONE, day = shiftDays(today, -6)),
            Task("t-minutes", "整理会议纪要", TaskStatus.DONE, day = shiftDays(today, -5), pomodoros = 1, pomosDone = 1, seconds = 1380, category = "工作"),
            Task("t-estate", "给物业打电话", TaskStatus.DONE, day = shiftDays(today, -4)),
            Task("t-draft", "写方案初稿", TaskStatus.DONE, day = shiftDays(today, -3), pomodoros = 4, pomosDone = 4, seconds = 6200, category = "工作"),
            Task("t-weekly", "周五例会", TaskStatus.DONE, day = shiftDays(today, -2), time = "10:00"),
            Task("t-trip", "国庆出游照片备份", TaskStatus.DONE, day = shiftDays(today, -15)),
            Task("t-ticket", "买回家的机票", TaskStatus.DONE, day = shiftDays(today, -9)),
            // 收件箱
            Task("t-book", "读完《置身事内》", TaskStatus.INBOX, pomodoros = 6, category = "学习"),
            Task("t-camera", "研究一下新相机", TaskStatus.INBOX),
            Task("t-photos", "整理旅行照片", TaskStatus.INBOX),
            // 已完成、无日期
            Task("t-sapiens", "读完《人类简史》", TaskStatus.DONE, category = "学习"),
        )
    }

    /** 演示用的重复规则，本周各天的完成情况从周一起算。 */
    fun rules(today: LocalDate): List<RepeatRule> {
        // Each rule's week map is keyed by real dates counted from this Monday, so offset 0 is
        // Monday and 6 is Sunday.
        val monday = mondayOf(today)
        return listOf(
            RepeatRule(
                id = "r-run",
                title = "晨跑 5 公里",
                days = listOf(0, 1, 2, 3, 4, 5, 6),
                pomodoros = 1,
                week = weekMap(monday, 0 to TaskStatus.DONE, 1 to TaskStatus.DONE, 2 to TaskStatus.PENDING, 3 to TaskStatus.DONE, 4 to TaskStatus.DONE, 5 to TaskStatus.DONE, 6 to TaskStatus.DONE),
                weekStart = monday,
                today = today,
                category = "健康",
            ),
            RepeatRule(
                id = "r-words",
                title = "背 20 个单词",
                days = listOf(0, 2, 4),
                pomodoros = 1,
                week = weekMap(monday, 0 to TaskStatus.DONE, 2 to TaskStatus.DONE, 4 to TaskStatus.PENDING),
                weekStart = monday,
                today = today,
                time = "21:00",
                remind = true,
            ),
            RepeatRule(
                id = "r-plants",
                title = "给植物浇水",
                days = listOf(1, 5),
                pomodoros = null,
                week = weekMap(monday, 1 to TaskStatus.DONE, 5 to TaskStatus.DONE),
                weekStart = monday,
                today = today,
            ),
            RepeatRule(
                id = "r-review",
                title = "周日复盘",
                days = listOf(6),
                pomodoros = 2,
                week = weekMap(monday, 6 to TaskStatus.PENDING),
                weekStart = monday,
                today = today,
                steps = listOf(
                    Task("r-review-1", "回顾这周做完的事", TaskStatus.PENDING, parentId = "r-review", crumb = listOf("周日复盘"), inRule = true),
                    Task("r-review-2", "写下下周最重要的三件事", TaskStatus.PENDING, parentId = "r-review", crumb = listOf("周日复盘"), inRule = true),
                ),
            ),
        )
    }

    /**
     * Offsets not passed get no entry, so a rule's off days and unlisted days are absent from the
     * map; if an offset repeats, associate keeps the last status.
     */
    private fun weekMap(monday: LocalDate, vararg offsets: Pair<Int, TaskStatus>): Map<LocalDate, TaskStatus> =
        offsets.associate { (offset, status) -> monday.plusDays(offset.toLong()) to status }

    /**
     * 某天的 48 个半小时格子、当天的任务与覆盖率。
     *
     * @param nowMinute 此刻在当天里的分钟数（0–1440），只对 [today] 有意义：此刻所在格之后显示为未来。
     * @param logged 本地记下的时间记录，按日期覆盖到对应格子上。
     */
    fun farm(date: LocalDate, today: LocalDate, nowMinute: Int = 24 * 60, logged: List<TimeLog> = emptyList()): FarmDay {
        // One cell per half hour: index k covers minutes k*30 to k*30+30, so index 14 starts at
        // 07:00.
        val cells = MutableList(48) { FarmCell.NONE }
        // Indices of REST cells that count as imported; fill removes any index a local log
        // overwrites.
        val imported = HashSet<Int>()
        // A future day is all FUTURE, and coverageOf gets nowMinute 0, so every cell counts 0
        // minutes and no gap is found.
        if (date > today) {
            return FarmDay(date, List(48) { FarmCell.FUTURE }, 0, 0, emptyList(),
                coverageOf(cells.map { FarmCell.FUTURE }, imported, date, nowMinute = 0))
        } else if (date == today) {
            // 00:00–07:00 记为外部导入的休息格
            val cov = 0 until 14
            // Cells 0 to 13 cover 00:00 to 07:00, 14 cells or 420 minutes of imported rest.
            cov.forEach { cells[it] = FarmCell.REST; imported.add(it) }
            cells[7 * 2] = FarmCell.FOCUS   // 07:00
            cells[8 * 2] = FarmCell.FOCUS   // 08:00
            cells[8 * 2 + 1] = FarmCell.REST // 08:30
            cells[9 * 2] = FarmCell.FOCUS   // 09:00
            cells[9 * 2 + 1] = FarmCell.FOCUS // 09:30
            // Local logs run after the preset cells, so they override them for today.
            fill(cells, imported, date, logged)
            val tasks = listOf(
                FarmTask("t-report", "写周报", "工作", 35 * 60 + 28, "09:03"),
                FarmTask("t-move", "搬家准备", "生活", 27 * 60, "08:05",
                    listOf(FarmTask("s-list", "列物品清单", null, 27 * 60, "08:05"))),
                FarmTask("t-run", "晨跑 5 公里", "健康", 28 * 60, "07:02"),
            )
            // The cell holding the current minute is kept; at nowMinute 615 (10:15), 615/30 = 20,
            // so cells 0 to 20 stay and 21 onward become FUTURE. The default 1440 gives 0..48,
            // which keeps all 48.
            val covered = 0..nowMinute / 30   // 到此刻所在格为止照常显示，之后为未来
            // Task seconds add up to 2128 + 1620 + 1680 = 5428. The masked cells also go to
            // coverageOf, so nothing after the current cell is counted.
            return FarmDay(date, cells.mapIndexed { i, c -> if (i in covered) c else FarmCell.FUTURE }, tasks.sumOf { it.seconds }, 10 * 60L, tasks,
                coverageOf(cells.mapIndexed { i, c -> if (i in covered) c else FarmCell.FUTURE }, imported, date, nowMinute, listOf(TaskRef("t-run", "晨跑 5 公里"), TaskRef("t-move", "搬家准备"))))
        }
        // Past days pick one of three patterns by day of month, so the grid changes from day to
        // day but stays the same for a given date.
        val i = date.dayOfMonth % 3
        val sets = listOf(listOf(18, 19, 21, 28, 29, 40), listOf(17, 18, 20, 22, 30, 31, 32), listOf(19, 20, 27, 34, 35))
        sets[i].forEach { cells[it] = FarmCell.FOCUS }
        // Only candidates still NONE can become REST, and at most i + 1 are taken. For i = 0 this
        // is cell 20. For i = 1 cell 20 is already FOCUS, so 23 and 33 are taken. For i = 2 only
        // 23 and 33 are left.
        listOf(20, 23, 33).filter { cells[it] == FarmCell.NONE }.take(i + 1).forEach { cells[it] = FarmCell.REST }
        // Days with i = 2 get no imported morning rest, so their early cells stay NONE and show up
        // as a gap.
        if (i != 2) {
            (0 until 14).forEach { cells[it] = FarmCell.REST; imported.add(it) } // 早间先记为外部导入的休息
        }
        fill(cells, imported, date, logged)
        // drop(i).take(3) shifts the task window by pattern: i = 0 gives draft, words and mail; i
        // = 1 gives words, mail and read; i = 2 gives only mail and read.
        val tasksAll = listOf(
            FarmTask("f-draft", "写方案初稿", "工作", 70 * 60, "09:10",
                listOf(FarmTask("f-d1", "列提纲", null, 25 * 60, "09:10"), FarmTask("f-d2", "写第二部分", null, 45 * 60, "10:02"))),
            FarmTask("f-words", "背 20 个单词", "学习", 25 * 60, "08:31"),
            FarmTask("f-mail", "回邮件", null, 15 * 60, "14:05"),
            FarmTask("f-read", "读《置身事内》", "学习", 40 * 60, "20:10"),
        ).drop(i).take(3)
        // Past days count in full (nowMinute 1440), and the first two listed tasks are passed as
        // the tasks around each gap.
        return FarmDay(date, cells, tasksAll.sumOf { it.seconds }, (i + 1) * 300L, tasksAll,
            coverageOf(cells, imported, date, 24 * 60, tasksAll.take(2).map { TaskRef(it.id, it.title) }))
    }

    /**
     * Entries for other dates are skipped. A log with end not after start covers no cell, and
     * indices outside 0 to 47 are ignored.
     */
    private fun fill(cells: MutableList<FarmCell>, imported: MutableSet<Int>, date: LocalDate, logged: List<TimeLog>) {
        for (log in logged) {
            if (log.date != date) continue
            // The start rounds down to its cell, and the end rounds up. For 08:10 to 09:05, a =
            // 490/30 = 16 and b = 574/30 = 19, so cells 16, 17 and 18 are written.
            val a = log.start.minutes() / 30
            val b = (log.end.minutes() + 29) / 30   // 覆盖到结束所在格
            // A logged cell is no longer imported, even if it was preset as imported rest.
            for (k in a until b) { if (k in cells.indices) { cells[k] = if (log.rest) FarmCell.REST else FarmCell.FOCUS; imported.remove(k) } }
        }
    }
    /**
     * Parses "HH:MM" into minutes since midnight, so "18:30" gives 1110; a non-numeric part makes
     * toInt throw.
     */
    private fun String.minutes(): Int = substringBefore(":").toInt() * 60 + substringAfter(":").toInt()

    /** 第 [i] 格在 [nowMinute] 之前已过去的分钟数（0–30）。 */
    private fun minutesIn(nowMinute: Int, i: Int) =
        (nowMinute - i * 30).coerceIn(0, 30)

    /**
     * 按格子统计一天的专注与休息时长、外部导入的休息时长，以及不短于 30 分钟的空白时段。
     * [nowMinute] 之后的部分不计入。
     */
    private fun coverageOf(
        cells: List<FarmCell>,
        imported: Set<Int>,
        date: LocalDate,
        nowMinute: Int,
        around: List<TaskRef> = emptyList(),
    ): DayCoverage {
        // Counts are in seconds. badExt is the part of rest that falls on imported cells.
        var focus = 0L; var rest = 0L; var badExt = 0L
        cells.forEachIndexed { i, c ->
            val minutes = minutesIn(nowMinute, i).toLong()
            when (c) {
                FarmCell.FOCUS -> focus += minutes * 60
                FarmCell.REST -> { rest += minutes * 60; if (i in imported) badExt += minutes * 60 }
                else -> {}
            }
        }
        // Shares uses this as the day's total. A past day gives 86400 and a future day gives 0.
        val covered = nowMinute.coerceAtMost(24 * 60) * 60L     // 今天只算到此刻
        val emptyRanges = mutableListOf<Gap>()
        // Gap times are epoch milliseconds, counted in fixed minutes from local midnight in the
        // system zone.
        val dayStartMs = date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        var i = 0
        while (i < cells.size) {
            // Only NONE cells start a gap, so FUTURE cells past the current moment end any run.
            if (cells[i] != FarmCell.NONE) { i++; continue }
            val s = i
            // i now points past the run, and the outer loop resumes there.
            while (i < cells.size && cells[i] == FarmCell.NONE) i++
            val endMin = minOf(i * 30, nowMinute)
            // A run is cut at nowMinute, and blank runs shorter than 30 minutes are dropped. At
            // 10:15, a NONE run starting at cell 20 ends at 615 and gives 15 minutes, so it is not
            // listed.
            if (endMin - s * 30 >= 30) {
                val m = endMin - s * 30
                // The further counts are derived from the gap length. For m = 30 they are 12, 0,
                // and a pair list of 6 and 3.
                emptyRanges += Gap("${hm(s * 30)}", "${if (endMin >= 24 * 60) "24:00" else hm(endMin)}",
                    dayStartMs + s * 30.toLong() * 60_000, dayStartMs + endMin.toLong() * 60_000,
                    m, (m * 2) / 5, 0, listOf("微信" to m / 5, "小红书" to m / 8), around)
            }
        }
        // Unrecorded time is what is left after focus and rest, and it cannot go below zero. For a
        // past day with i = 0: focus 180 min = 10800 s, rest 15 cells = 27000 s, imported 25200 s,
        // unrecorded 86400 - 37800 = 48600 s.
        val shares = Shares(covered, focus, rest, (covered - focus - rest).coerceAtLeast(0))
        return DayCoverage(shares, 0, badExt,
            cells.mapIndexed { idx, cell -> CoverageCell(cell, idx in imported) },
            emptyRanges)
    }
    private fun hm(m: Int) = "%02d:%02d".format(m / 60, m % 60)

    /**
     * 周统计：[week] 为本周时用本周的演示数字，否则用另一组。
     * [nowMinute] = 此刻分钟数，用来截断今天的覆盖。
     */
    fun weekStats(today: LocalDate, week: LocalDate = mondayOf(today), nowMinute: Int = 24 * 60): WeekStats {
        // Any week other than the one holding today, earlier or later, gets the second number set.
        val isThis = week == mondayOf(today)
        return if (isThis) WeekStats(
            week, 23, 742, 128, 31,
            listOf("工作" to 410, "学习" to 150, "生活" to 96, "健康" to 62, "未分类" to 24),
            21,
            weekCoverage(week, today, nowMinute,
                work = listOf(121, 110, 140, 100, 110, 60, 101),
                own = listOf(20, 18, 22, 16, 14, 8, 30)),
        ) else WeekStats(
            week, 19, 668, 70, 26,
            listOf("工作" to 392, "学习" to 120, "生活" to 100, "未分类" to 56),
            12,
            weekCoverage(week, today, nowMinute,
                work = listOf(110, 98, 120, 92, 100, 78, 70),
                own = listOf(10, 10, 10, 10, 10, 10, 10)),
        )
    }

    /**
     * 一周覆盖：每天一份 Shares。已过的天按全天计，今天只算到 [nowMinute]，未来为 0。
     * 每天最多 420 分钟记为外部导入的休息。
     */
    private fun weekCoverage(week: LocalDate, today: LocalDate, nowMinute: Int, work: List<Int>, own: List<Int>): WeekCoverage {
        // Both lists are read by day index 0 to 6, so they need at least seven entries.
        val days = (0..6).map { i ->
            val d = week.plusDays(i.toLong())
            // Counted minutes: a full day before today, up to the current minute today, and none
            // for later days.
            val m = when {
                d < today -> 24 * 60
                d == today -> nowMinute
                else -> 0
            }
            // Imported rest is capped at 420 minutes and cannot exceed the counted minutes; at
            // nowMinute 300 it is 300.
            val carry = minOf(420, m)
            val w = if (m > 0) work[i] else 0
            // The day's own figure is added on top of the imported rest. A day with 0 counted
            // minutes gets no work or rest even if the lists have values.
            val ow = if (m > 0) own[i] + carry else 0
            // For a past Monday with work 121 and own 20, rest is 440 and unrecorded is (1440 -
            // 121 - 440) * 60 = 52740 s. Today at nowMinute 300 the sum is more than 300, so
            // unrecorded is clamped to 0.
            val carriedOnly = (m - w - ow).coerceAtLeast(0) * 60
            DayShares(d,
                shares = Shares(seconds = m * 60L, work = w * 60L, rest = ow * 60L, unrecorded = carriedOnly.toLong()),
                importedRest = carry * 60L)
        }
        // The week's totals are plain sums of the seven days, so future days add nothing.
        val shares = Shares(
            seconds = days.sumOf { it.shares.seconds },
            work = days.sumOf { it.shares.work },
            rest = days.sumOf { it.shares.rest },
            unrecorded = days.sumOf { it.shares.unrecorded },
        )
        // The imported-rest total is summed separately from the days, and the second argument
        // stays 0 just as it does in DayCoverage.
        return WeekCoverage(shares, 0, days.sumOf { it.importedRest }, days)
    }

    /** 已配对设备。 */
    fun devices(now: Long): List<Device> = listOf(
        Device("d-phone", "Today · Android", "Android", DeviceKind.DEVICE, now, true),
        Device("d-chrome", "Chrome · Windows", "Windows", DeviceKind.DEVICE, now - 3 * 60 * 1000, false),
        Device("d-desk", "Today · Windows", "Windows", DeviceKind.DEVICE, now - 2 * 3600 * 1000, false),
        Device("d-cc", "Claude Code", "", DeviceKind.CLI, now - 26 * 3600 * 1000, false),
        Device("d-claude", "Claude", "", DeviceKind.AGENT, null, false),
    )
}
