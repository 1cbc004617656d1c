@file:JvmName("HlcKt")

package live.today.app.sync

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * The zone is pinned to UTC, so output doesn't depend on the device zone.
 */
private val MILLIS: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS").withZone(ZoneOffset.UTC)

/** Microsecond-precision ISO-8601 UTC form of an epoch-millis instant. */
fun isoMicro(ms: Long): String = MILLIS.format(Instant.ofEpochMilli(ms)) + "000Z"

/** Parse a DB wire timestamp to epoch millis. null ⇒ blank or unparseable
 *  (tried as an Instant first, then as an OffsetDateTime). */
fun parseWireMs(s: String?): Long? {
    if (s.isNullOrBlank()) return null
    // Text that Instant.parse rejects is retried as an OffsetDateTime.
    return runCatching { Instant.parse(s).toEpochMilli() }
        .recoverCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli() }
        .getOrNull()
}
