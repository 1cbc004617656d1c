@file:JvmName("SyncSpecKt")

package live.today.app.sync

import java.util.concurrent.ConcurrentHashMap
import kotlin.math.floor
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.text.Charsets
import kotlin.text.RegexOption

/**
 * The sync schema: table specs decoded from the schema JSON, plus the named view SQL.
 */
class SyncSpec(
    val tables: Map<String, TableSpec>,
    val views: Map<String, String>,
) {
    
    fun table(t: String): TableSpec? = tables[t]

    /**
     * {@code table}'s natural key: the values of its key columns, joined with {@code |}.
     */
    fun keyOf(t: String, row: JsonObject): String {
        val spec = checkNotNull(tables[t]) { "unknown table $t" }
        // For key [a, b], the row {"a":1,"b":"x"} gives "1|x". An absent key column contributes an
        // empty part.
        return spec.key.joinToString("|") { k -> keyPart(row[k]) }
    }

    /**
     * Views rewritten to positional placeholders, cached per view name: the rewrite is pure,
     * so it runs once per view.
     */
    private val positionalCache = ConcurrentHashMap<String, Pair<String, List<String>>>()

    /** The view's SQL with {@code :named} placeholders as {@code ?}, plus the names in order. */
    fun positionalView(name: String): Pair<String, List<String>> =
        positionalCache.getOrPut(name) {
            // A missing view throws and nothing is cached, so every later call for that name
            // throws again.
            positional(views[name] ?: error("views.sql has no $name"))
        }

    /** A row's column values in schema column order. */
    fun toSql(t: String, row: JsonObject): List<Any?> {
        val spec = checkNotNull(tables[t]) { "unknown table $t" }
        // Positions follow spec.columns iteration order, so any statement bound with this list
        // must name columns in that same order.
        return spec.columns.map { (col, ty) -> sqlValue(row[col], ty) }
    }

    /** A row read back from SQLite, re-shaped for the PUSH body. */
    fun fromSql(t: String, row: Map<String, Any?>): JsonObject {
        val spec = checkNotNull(tables[t]) { "unknown table $t" }
        return JsonObject(
            spec.columns.mapValues { (col, ty) -> wireValue(row[col], ty) },
        )
    }

    companion object {
        /**
         * Decodes the schema JSON ({@code tables}: key, columns, optional indexes) and the
         * named views.
         */
        fun parse(schemaJson: String, viewsSql: String): SyncSpec {
            val schema = syncJson.parseToJsonElement(schemaJson).jsonObject
            val tables =
                schema.getValue("tables").jsonObject.mapValues { (name, el) ->
                    val t = el.jsonObject
                    TableSpec(
                        name = name,
                        key = t.getValue("key").jsonArray.map { it.jsonPrimitive.content },
                        columns =
                            t.getValue(
                                "columns",
                            ).jsonObject.mapValues { (_, ty) -> ColType.of(ty.jsonPrimitive.content) },
                        indexes =
                            (t["indexes"] as? JsonArray)?.map { ix ->
                                ix.jsonArray.map { it.jsonPrimitive.content }
                            } ?: emptyList(),
                    )
                }
            return SyncSpec(tables, parseViews(viewsSql))
        }

        /**
         * {@code -- name: <id> ...} blocks: each header line starts a view that runs to the next
         * header; the body is trimmed and a trailing semicolon dropped.
         */
        fun parseViews(text: String): Map<String, String> {
            val header = Regex("""^-- name: (\S+)[^\n]*$""", RegexOption.MULTILINE)
            val matches = header.findAll(text).toList()
            return matches
                .mapIndexed { i, m ->
                    val start = m.range.last + 1
                    // The last view runs to the end of the text, and any text before the first
                    // header belongs to no view.
                    val end = if (i + 1 < matches.size) matches[i + 1].range.first else text.length
                    var sql = text.substring(start, end).trim()
                    // Only the last semicolon goes, since the body is already trimmed: "a;;"
                    // becomes "a;".
                    sql = sql.replace(Regex(";\\s*$"), "")
                    // If a name appears twice, toMap keeps the later block.
                    m.groupValues[1] to sql
                }.toMap()
        }

        /**
         * One natural-key component: null or absent → "", a primitive as its content,
         * anything else as JSON text.
         */
        internal fun keyPart(v: JsonElement?): String =
            when {
                v.isNullish() -> ""
                // A string "5" and a number 5 give the same key part.
                v is JsonPrimitive -> v.content
                else -> v.toString()
            }

        /**
         * A column value destined for SQLite.
         */
        internal fun sqlValue(
            v: JsonElement?,
            type: ColType,
        ): Any? =
            when {
            v.isNullish() -> null
            // Stored as JSON text, so the string "a" is stored with its quotes, as "\"a\"".
            type == ColType.JSON || type == ColType.TEXT_ARRAY -> v.toString()
            // bool arrives 0/1 or as a JSON boolean — both store as the integer SQLite will read.
            type == ColType.BOOL -> (bool(v) ?: ((num(v) ?: 0.0) != 0.0)).let { if (it) 1L else 0L }
            v is JsonPrimitive ->
                when {
                    // A JSON string stays text even in an INT or REAL column, so "42" is not
                    // converted.
                    v.isString -> v.content
                    // Integers are read as Long: through num() values beyond Double's
                    // exact-integer range (2^53) would lose precision.
                    long(v) != null &&
                        type != ColType.REAL &&
                        v.content.none { it == '.' || it == 'e' || it == 'E' } -> {
                        long(v)
                    }
                    // num() covers fractional values and REAL columns.
                    num(v) != null -> num(v)
                    else -> v.content
                }
            else -> v.toString()
        }

        /**
         * A column value destined for the PUSH body: JSON columns travel as parsed JSON (as
         * text when unparseable), REAL always as a float.
         */
        internal fun wireValue(
            v: Any?,
            type: ColType,
        ): JsonElement =
            when {
            v == null -> JsonNull
            type == ColType.JSON || type == ColType.TEXT_ARRAY -> {
                val s = v.toString()
                runCatching {
                    syncJson.parseToJsonElement(s)
                }.getOrElse { JsonPrimitive(s) }
            }
            // bool travels as a boolean; stored 0/1 or "true" text is read as such.
            type == ColType.BOOL -> {
                JsonPrimitive(
                    when (v) {
                        is Number -> v.toLong() != 0L
                        is Boolean -> v
                        else -> v.toString() == "1" || v.toString() == "true"
                    },
                )
            }
            type == ColType.INT || type == ColType.BIGINT -> {
                when (v) {
                    is Double -> if (v == floor(v)) JsonPrimitive(v.toLong()) else JsonPrimitive(v)
                    is Number -> JsonPrimitive(v.toLong())
                    else -> v.toString().toLongOrNull()?.let { JsonPrimitive(it) } ?: JsonPrimitive(v.toString())
                }
            }
            type == ColType.REAL -> when (v) {
                is Number -> JsonPrimitive(v.toDouble())
                else -> v.toString().toDoubleOrNull()?.let { JsonPrimitive(it) } ?: JsonPrimitive(v.toString())
            }
            else -> JsonPrimitive(if (v is ByteArray) String(v, Charsets.UTF_8) else v.toString())
        }
    }
}

/** Read-side column accessors for the loosely-typed values SQLite returns. */
fun Map<String, Any?>.text(c: String): String? = this[c]?.let { if (it is ByteArray) String(it, Charsets.UTF_8) else it.toString() }

/**
 * Numbers are truncated, and text is parsed through Double, so "3.9" gives 3. Non-numeric text
 * gives null.
 */
fun Map<String, Any?>.long(c: String): Long? = this[c]?.let { (it as? Number)?.toLong() ?: it.toString().toDoubleOrNull()?.toLong() }

fun Map<String, Any?>.double(c: String): Double? = this[c]?.let { (it as? Number)?.toDouble() ?: it.toString().toDoubleOrNull() }

/**
 * Any non-zero number is true; an absent or non-numeric value is false.
 */
fun Map<String, Any?>.flag(c: String): Boolean = (long(c) ?: 0L) != 0L

/** Decodes a JSON text column; null when absent or unparseable. */
fun Map<String, Any?>.json(c: String): JsonElement? = text(c)?.let { runCatching { syncJson.parseToJsonElement(it) }.getOrNull() }
