@file:JvmName("SyncSpecKt")

package live.today.app.sync

import kotlin.text.Charsets
import kotlinx.serialization.json.JsonElement

/** Read-side column accessors for the loosely-typed values SQLite returns. */
fun Map<String, Any?>.text(c: String): String? = this[c]?.let { if (it is ByteArray) String(it, Charsets.UTF_8) else it.toString() }

/**
 * Numbers are truncated, and text is parsed through Double, so "3.9" gives 3. Non-numeric text
 * gives null.
 */
fun Map<String, Any?>.long(c: String): Long? = (this[c] ?: return null).let { (it as? Number)?.toLong() ?: it.toString().toDoubleOrNull()?.toLong() }

fun Map<String, Any?>.double(c: String): Double? = (this[c] ?: return null).let { (it as? Number)?.toDouble() ?: it.toString().toDoubleOrNull() }

/**
 * Any non-zero number is true; an absent or non-numeric value is false.
 */
fun Map<String, Any?>.flag(c: String): Boolean = (long(c) ?: 0L) != 0L

/** Decodes a JSON text column; null when absent or unparseable. */
fun Map<String, Any?>.json(c: String): JsonElement? = text(c)?.let { runCatching { syncJson.parseToJsonElement(it) }.getOrNull() }
