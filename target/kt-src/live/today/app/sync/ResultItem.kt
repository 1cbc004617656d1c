package live.today.app.sync

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** One per-op verdict from a push response. */
data class ResultItem(
    val id: Long,
    val status: String,
    val code: String? = null,
    val message: String? = null,
    val dropped: List<String> = emptyList(),
) {
    companion object {
        /**
         * A missing id reads as 0 and a missing status as "ok", so an absent verdict counts as
         * success. Dropped entries that str() cannot read are skipped.
         */
        fun parse(o: JsonObject) = ResultItem(
            id = o["id"].long() ?: 0,
            status = o.str("status") ?: "ok",
            code = o.str("code"),
            message = o.str("message"),
            dropped = (o["dropped"] as? JsonArray)
                ?.mapNotNull { it.str() } ?: emptyList(),
        )
    }
}
