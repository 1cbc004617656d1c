package live.today.app.sync

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

data class SyncRequest(val cursor: Long, val mutations: List<JsonObject>) {
    /**
     * Produces {"cursor": n, "mutations": [...]}, keeping the mutations in list order.
     */
    fun toJson(): JsonObject =
        obj("cursor" to cursor, "mutations" to JsonArray(mutations))

}
