package live.today.app.sync

import kotlinx.serialization.json.JsonObject

/** A shadow entry: table, key and the row, which may be null. */
data class Shadow(val t: String, val key: String, val row: JsonObject?)
