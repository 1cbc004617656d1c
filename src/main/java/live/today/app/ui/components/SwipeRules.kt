package live.today.app.ui.components

import androidx.compose.ui.unit.dp
import kotlin.math.abs

/** Thresholds and settle targets shared by every swipe row. */
object SwipeRules {
    /** A drag locks horizontal only when its x travel exceeds its y travel by this ratio. */
    private const val LOCK_RATIO = 1.4f

    /** Past this fraction of an open row's travel, a release stays open. */
    private const val STAY_AT = 0.6f

    /** Fraction of the reveal that opens a row from rest; also the share of the
     *  row's width at which the far action arms. */
    private const val OPEN_AT = 0.4f

    val reveal = 88.dp
    /**
     * Floor and cap for farAt: a 360-wide row arms at 144, a 200-wide one at the 112 floor.
     */
    val farMin = 112.dp
    val farMax = 168.dp

    enum class Lock { HORIZONTAL, VERTICAL }

    /** Below slop the direction is not yet known; `null` keeps reading. */
    fun lock(dx: Float, dy: Float, slop: Float): Lock? = when {
        abs(dx) < slop && abs(dy) < slop -> null
        // With dx 30, dy 20 gives 28, so horizontal; dy 22 gives 30.8, so vertical.
        abs(dx) > abs(dy) * LOCK_RATIO -> Lock.HORIZONTAL
        else -> Lock.VERTICAL
    }

    /** How far a drag must travel to arm the far action for this row, between floor and cap. */
    fun farAt(width: Float, min: Float, max: Float): Float =
        (width * OPEN_AT).coerceIn(min, max)

    /** Follow the finger from the row's resting position. An open row stays between
     *  full reveal and closed; a closed row may travel one row-width either way,
     *  rightward only when it can be done. */
    fun offset(base: Float, dx: Float, width: Float, reveal: Float, canDone: Boolean): Float {
        val next = base + dx
        // A negative base means the row was open.
        return if (base < 0f) next.coerceIn(-reveal, 0f)
            else next.coerceIn(-width, if (canDone) width else 0f)
    }

    /** Where a release settles: an open row stays open past STAY_AT; a closed row is
     *  done or deleted once armed, and otherwise opens leftward past OPEN_AT. */
    fun end(base: Float, x: Float, reveal: Float, far: Float): End = if (base < 0f) {
        // With reveal 88, a release stays open past 52.8 leftward.
        if (-x > reveal * STAY_AT) End.OPEN else End.CLOSE
    } else if (armed(x, far)) {
        if (x > 0f) End.DONE else End.DELETE
    } else if (x > 0f) {
        // A short rightward drag only closes; there is no right-side reveal.
        End.CLOSE
    } else {
        // With reveal 88, a release from rest opens past 35.2.
        if (-x > reveal * OPEN_AT) End.OPEN else End.CLOSE
    }

    /** Past the far threshold in either direction, never at rest. Shared by the
     *  release resolver and the drag haptic so both agree on what counts as armed. */
    fun armed(x: Float, far: Float): Boolean = x != 0f && abs(x) >= far

    enum class End { DONE, DELETE, OPEN, CLOSE }
}
