/*
 * Provides the shared lenient JSON settings for sync payloads, null-tolerant readers that return
 * null for any value of the wrong kind, builders that turn plain Kotlin values into JSON, an
 * object merge and a structural comparison. The readers take any element, including null, so
 * lookups such as o["k"] can be chained without checks. The builders route every Double through
 * numberJson, so whole numbers come out as integers.
 */
package live.today.app.sync

import java.math.BigDecimal
import kotlin.math.abs
import kotlin.math.floor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Lenient JSON config for sync payloads:
 *  - unknown fields ignored
 *  - explicit nulls enabled
 */
val syncJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = true

}

/**
 * A missing key and an explicit JSON null are treated alike here and in jsonSame.
 */
val JsonElement?.isNullish: Boolean get() = this == null || this is JsonNull

/**
 * Only quoted strings are read, so the number 5 gives null rather than "5".
 */
fun JsonElement?.str(): String? = (this as? JsonPrimitive)?.takeIf { it.isString }?.content
fun JsonObject.str(k: String): String? = this[k].str()

/**
 * A quoted "3" is a string and gives null, not 3.0.
 */
fun JsonElement?.num(): Double? = (this as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull

/**
 * An exact integer is read first; otherwise a decimal is truncated toward zero, so 2.9 gives 2.
 */
fun JsonElement?.long_(): Long? = (this as? JsonPrimitive)?.takeIf { !it.isString }?.let {
    it.longOrNull ?: it.doubleOrNull?.toLong()
}

/**
 * A quoted "true" gives null, because only bare literals count.
 */
fun JsonElement?.bool(): Boolean? = (this as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull

fun JsonElement?.obj(): JsonObject? = this as? JsonObject

// The same readers in call form: str(o, "k"), bool(e), long(r, "c"), ...
@JvmName("isNullishOf") fun isNullish(e: JsonElement?): Boolean = e.isNullish
/**
 * These JVM names keep the extension and the top-level function from both compiling to the same
 * static isNullish(JsonElement) signature.
 */
@JvmName("isNullishFn") fun JsonElement?.isNullish(): Boolean = isNullish
@JvmName("strOf") fun str(e: JsonElement?): String? = e.str()
/**
 * A null object gives null instead of throwing.
 */
@JvmName("strOf") fun str(o: JsonObject?, k: String): String? = o?.str(k)
@JvmName("numOf") fun num(e: JsonElement?): Double? = e.num()
@JvmName("boolOf") fun bool(e: JsonElement?): Boolean? = e.bool()
fun JsonElement?.long(): Long? = long_()
@JvmName("longOf") fun long(e: JsonElement?): Long? = e.long_()
@JvmName("longOf_") fun long_(e: JsonElement?): Long? = e.long_()
fun long(r: Map<String, Any?>, c: String): Long? = r.long(c)
fun long_(r: Map<String, Any?>, c: String): Long? = r.long(c)
fun text(r: Map<String, Any?>, c: String): String? = r.text(c)
fun json(r: Map<String, Any?>, c: String): JsonElement? = r.json(c)
fun flag(r: Map<String, Any?>, c: String): Boolean = r.flag(c)

/** Whole doubles within the exact-long range are written as integers. */
fun numberJson(d: Double): JsonPrimitive =
    JsonPrimitive(if (d == floor(d) && !d.isInfinite() && abs(d) < 9.0e15) d.toLong() else d)

/**
 * With duplicate keys, the last pair wins.
 */
fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { it.first to it.second.toJson() })

/**
 * Double is matched before Number so that 3.0 becomes 3. Unmatched types become their toString
 * text. Map keys are stringified, so a null key becomes "null".
 */
fun Any?.toJson(): JsonElement = when (this) {
    null -> JsonNull
    is JsonElement -> this
    is String -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    is Int -> JsonPrimitive(this)
    is Long -> JsonPrimitive(this)
    is Double -> numberJson(this)
    is Number -> JsonPrimitive(this)
    is List<*> -> JsonArray(map { it.toJson() })
    is Map<*, *> -> JsonObject(entries.associate { "${it.key}" to it.value.toJson() })
    else -> JsonPrimitive(this.toString())
}

/**
 * On a shared key the right side's value wins. The left side's key order is kept, and new keys are
 * appended.
 */
operator fun JsonObject.plus(other: JsonObject): JsonObject =
    JsonObject(LinkedHashMap<String, JsonElement>(this).apply { putAll(other) })

/** Structural equality ignoring key order; numbers compare by value. */
fun jsonSame(a: JsonElement?, b: JsonElement?): Boolean {
    if (a.isNullish && b.isNullish) return true
    if (a.isNullish || b.isNullish) return false
    if (a is JsonObject && b is JsonObject) {
        // A key present on only one side is compared against null, so {"a":null} equals {}.
        val keys = a.keys.union(b.keys)
        return keys.all { jsonSame(a[it], b[it]) }
    }
    if (a is JsonArray && b is JsonArray) {
        // Arrays compare in order.
        return a.size == b.size && a.indices.all { jsonSame(a[it], b[it]) }
    }
    if (a is JsonPrimitive && b is JsonPrimitive) {
        if (!a.isString && !b.isString) {
            val ba = a.booleanOrNull; val bb = b.booleanOrNull
            // A boolean equals only the same boolean, so true never equals 1.
            if (ba != null || bb != null) return ba == bb
            return runCatching {
                // compareTo ignores scale, so 1 and 1.0 are equal. If parsing fails, the raw text
                // is compared.
                BigDecimal(a.content).compareTo(BigDecimal(b.content)) == 0
            }.getOrElse { a.content == b.content }
        }
        // A quoted "1" never equals the bare number 1.
        return a.isString == b.isString && a.content == b.content
    }
    return false
}
