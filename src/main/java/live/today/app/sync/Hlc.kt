@file:JvmName("HlcKt")

package live.today.app.sync

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** HLC versions: `{ms:15}-{count:4}-{node:8}` lexicographic == causal order. */
object Hlc {
    /**
     * Fixed widths make string order equal numeric order.
     */
    private val RE = Regex("^(\\d{15})-(\\d{4})-([0-9a-z]{8})$")

    data class Parts(val ms: Long, val count: Int, val node: String)

    fun parse(s: String): Parts? =
        RE.matchEntire(s)?.let {
            Parts(
                ms = it.groupValues[1].toLong(),
                count = it.groupValues[2].toInt(),
                node = it.groupValues[3],
            )
        }

    fun format(p: Parts): String = "${p.ms.toString().padStart(15, '0')}-${p.count.toString().padStart(4, '0')}-${p.node}"

    /** last 8 chars of the device id (minus dashes), lowercased and zero-padded. */
    fun nodeOf(deviceId: String): String =
        deviceId.replace("-", "").lowercase().takeLast(8).padStart(8, '0')

    /** Logical-clock style: after a wall-clock rollback, keep bumping the
     *  counter (capped at 9999) until the clock catches up. */
    fun next(
        last: String?,
        physMs: Long,
        node: String,
    ): String {
        val l = last?.let { parse(it) }
        // If last is null or unparseable, the version starts fresh from physMs.
        return if (l != null && physMs <= l.ms) {
            // Example: last ms 1000 count 3, physMs 990 gives ms 1000, count 4.
            format(Parts(l.ms, ((l.count + 1).coerceAtMost(9999)), node))
        } else {
            format(Parts(physMs, 0, node))
        }
    }

    /**
     * Null loses to any value. Plain string comparison works because the fields have fixed widths.
     */
    fun max(a: String?, b: String?): String? = if (a == null || (b != null && a < b)) b else a
}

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
