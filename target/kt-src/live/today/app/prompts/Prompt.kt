package live.today.app.prompts

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** A string field of a prompt wire object, or null if it is absent or not a string. */
internal fun JsonObject.text(k: String): String? =
    (this[k] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.contentOrNull
