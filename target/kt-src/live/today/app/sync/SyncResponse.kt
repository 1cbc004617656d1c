package live.today.app.sync

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Server reply to a sync request; malformed result and patch entries are skipped. */
data class SyncResponse(
    val cursor: Long,
    val more: Boolean,
    val reset: Boolean,
    val serverNow: String,
    val serverHlc: String?,
    val lastMutationId: Long,
    val results: List<ResultItem>,
    val patch: List<PatchItem>,
) {
    companion object {
        /**
         * Absent fields fall back to 0, false or an empty serverNow.
         */
        fun parse(o: JsonObject): SyncResponse = SyncResponse(
            cursor = o["cursor"].long() ?: 0L,
            more = o["more"].bool() ?: false,
            reset = o["reset"].bool() ?: false,
            serverNow = o.str("serverNow") ?: "",
            serverHlc = o.str("serverHlc"),
            lastMutationId = o["lastMutationId"].long() ?: 0L,
            results = (o["results"] as? JsonArray)?.mapNotNull { (it as? JsonObject)?.let(ResultItem::parse) }
                ?: emptyList(),
            patch = (o["patch"] as? JsonArray)?.mapNotNull { el ->
                val po = el as? JsonObject ?: return@mapNotNull null
                // An entry without a table name "t" is skipped.
                val t = po.str("t") ?: return@mapNotNull null
                // Unknown ops yield null and are dropped. A put needs an object row. A del takes
                // the key from str, else the text of any JSON primitive, so a numeric key also
                // works.
                when (po.str("op")) {
                    "put" -> po["row"].obj()?.let { PatchItem.Put(t, it) }
                    "del" -> PatchItem.Del(t, po.str("key") ?: (po["key"] as? JsonPrimitive)?.content ?: return@mapNotNull null)
                    else -> null
                }
            } ?: emptyList(),
        )
    }
}
