package live.today.app.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Source of "now"; relative windows ("today", "this week") are derived from it,
 * and [fixed] supplies a constant clock.
 */
fun interface Clock {
    fun now(): Long

    /**
     * The date comes from now() read in the given zone, so the same instant can fall on different
     * dates.
     */
    fun today(zone: ZoneId = ZoneId.systemDefault()): LocalDate =
        Instant.ofEpochMilli(now()).atZone(zone).toLocalDate()

    companion object {
        val system: Clock = Clock { java.lang.System.currentTimeMillis() }
        fun fixed(at: Long): Clock = Clock { at }
    }
}
