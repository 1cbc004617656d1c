package live.today.app.sync

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** One queued mutation (a `pending_mutations` row). [rowOps] and [attempts] stay local. */
data class Pending(
    val id: Long,
    val name: String,
    val args: JsonElement,
    val at: String,
    val hlc: String,
    val baseTimingRev: Long,
    val rowOps: List<RowOp>,
    val attempts: Int,
) {
    /** The mutation as sent in a sync request. */
    fun wire(): JsonObject =
        obj("id" to id, "name" to name, "args" to args, "at" to at, "hlc" to hlc, "baseTimingRev" to baseTimingRev)
}
