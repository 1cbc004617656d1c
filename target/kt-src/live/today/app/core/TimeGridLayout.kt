package live.today.app.core

import java.time.LocalDate
import java.util.Locale

import kotlin.math.roundToInt

/**
 * Week/day time-grid: pixel math, overlap-lane layout, and scroll intent.
 */
object TimeGridLayout {
    const val HOUR_DP = 60
    const val POMO_MIN = 30
    const val SNAP_MIN = 15
    val HOURS: List<Int> = (0..23).toList()

    fun parseHm(hm: String?): Int? {
        if (hm == null) return null
        // Only the start is anchored, so "09:30:00" still parses to 570.
        val match = Regex("^(\\d{2}):(\\d{2})").find(hm) ?: return null
        val h = match.groupValues[1].toIntOrNull() ?: return null
        val m = match.groupValues[2].toIntOrNull() ?: return null
        return if (h in 0..23 && m in 0..59) h * 60 + m else null
    }

    fun fmtHm(mins: Int): String {
        val c = mins.coerceIn(0, 24 * 60)
        // 1440 formats as "24:00" rather than wrapping to "00:00".
        if (c == 24 * 60) return "24:00"
        return "%02d:%02d".format(Locale.ROOT, c / 60, c % 60)
    }

    fun durationMinOf(pomodoros: Int?, scheduledDurationMinutes: Int? = null): Int {
        if (scheduledDurationMinutes != null && scheduledDurationMinutes > 0) {
            return scheduledDurationMinutes.coerceIn(SNAP_MIN, 12 * 60)
        }
        val pom = if (pomodoros != null && pomodoros >= 1) pomodoros.coerceAtMost(8) else 1
        return pom * POMO_MIN
    }

    /**
     * maxOf guards against maxVal below minVal. For example, 37.4 / 15 rounds to 2, which gives
     * 30.
     */
    fun snapMinutes(rawMin: Float, step: Int = SNAP_MIN, minVal: Int = 0, maxVal: Int = 24 * 60 - step): Int {
        val snapped = (rawMin / step).roundToInt() * step
        return snapped.coerceIn(minVal, maxOf(minVal, maxVal))
    }

    fun pomodorosFromMinutes(rawMin: Int): Int =
        (rawMin / POMO_MIN.toFloat()).roundToInt().coerceIn(1, 8)

    /**
     * 重叠时间块按列分栏：按开始时间排序后聚成连通重叠组，组内贪心分配列，
     * 返回绝对定位方块。单块恒为 col 0、cols 1。end 不含。排序键 (start asc, dur desc, id asc)。
     */
    data class TimedItem<T>(
        val id: String,
        val value: T,
        val start: Int,
        /** 调用方需保证 end > start（零/负时长的项不应进本函数）。 */
        val end: Int,
    )

    data class PlacedBlock<T>(
        val value: T,
        val start: Int,
        val end: Int,
        val col: Int,
        val cols: Int,
    )

    /**
     * Sort: start asc, then longer duration first, then id.
     */
    fun <T> layoutDayBlocks(items: List<TimedItem<T>>): List<PlacedBlock<T>> {
        if (items.isEmpty()) return emptyList()
        val sorted = items.sortedWith(compareBy({ it.start }, { -(it.end - it.start) }, { it.id }))
        val out = ArrayList<PlacedBlock<T>>(sorted.size)
        var group = ArrayList<TimedItem<T>>()
        var gEnd = Int.MIN_VALUE
        fun flush() {
            if (group.isEmpty()) return
            val laneEnds = ArrayList<Int>()
            val laned = ArrayList<Pair<TimedItem<T>, Int>>(group.size)
            for (b in group) {
                // A lane is reused once its last end is at or before this start. Lanes are tried
                // in order, so the lowest free column wins.
                var col = laneEnds.indexOfFirst { it <= b.start }
                if (col == -1) {
                    col = laneEnds.size
                    laneEnds.add(b.end)
                } else {
                    laneEnds[col] = b.end
                }
                laned.add(b to col)
            }
            // cols is the lane count of the whole overlap group, so every block in one group
            // shares the same width.
            val cols = laneEnds.size
            for ((b, col) in laned) out.add(PlacedBlock(b.value, b.start, b.end, col, cols))
        }
        for (b in sorted) {
            if (group.isEmpty()) {
                group = arrayListOf(b)
                gEnd = b.end
            } else if (b.start < gEnd) {
                group.add(b)
                if (b.end > gEnd) gEnd = b.end
            } else {
                flush()
                group = arrayListOf(b)
                gEnd = b.end
            }
        }
        flush()
        return out
    }

    /** Initial vertical scroll for the time grid. */
    fun initialScrollTop(nowMinutes: Int, viewportHeight: Int = 600): Int {
        // Before 06:00 the grid opens at 08:00. Otherwise it opens two hours before now. With
        // HOUR_DP 60, one minute maps to one dp.
        val target = if (nowMinutes < 6 * 60) 8 * 60 else nowMinutes - 120
        return target.coerceIn(0, maxOf(0, 24 * 60 - viewportHeight))
    }

    /**
     * Initial horizontal scroll for the multi-day column view: land one day left of
     * [focusIndex] when the content is wider than the viewport, else 0.
     * [colCount] = rendered day columns; [axisWidth] = time-axis px.
     */
    fun initialScrollLeft(
        focusIndex: Int,
        colCount: Int,
        colWidth: Int,
        viewportWidth: Int,
        axisWidth: Int,
    ): Int {
        val totalWidth = axisWidth + colCount * colWidth
        val maxScroll = maxOf(0, totalWidth - viewportWidth)
        if (maxScroll == 0 || focusIndex <= 0) return 0
        // Example: focusIndex 3 and colWidth 100 give 200, which is then clamped to maxScroll.
        return minOf(maxScroll, maxOf(0, (focusIndex - 1) * colWidth))
    }

    /** 锚点起的连续 3 天。 */
    fun threeDays(anchor: LocalDate): List<LocalDate> =
        listOf(anchor, anchor.plusDays(1), anchor.plusDays(2))

    /**
     * 类别淡底，0xAARRGGBB 长；无匹配为 null。
     */
    fun categoryTintHex(category: String?): Long? = when (category) {
        "睡眠" -> 0xFF827A8DL
        "工作" -> 0xFF657988L
        "学习" -> 0xFF7C7088L
        "生活" -> 0xFF98765CL
        "健康" -> 0xFF6B8069L
        else -> null
    }
}
