package live.today.app.prompts

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import live.today.app.data.remote.parseInstant
import live.today.app.data.remote.todayJson

/**
 * A prompt card: its id and kind, the text to show, the actions offered,
 * and optionally the task and start instant it refers to.
 */
data class PromptCard(
    val id: String,
    val kind: String,
    val title: String,
    val detail: String,
    val actions: List<PromptAction>,
    val taskId: String?,
    /** Epoch-ms instant this prompt is about, or null when it has none. */
    val startsAtMs: Long? = null,
) {
    /**
     * Serialises the card to the same JSON shape [fromJson] reads, with
     * `startsAt` as an ISO-8601 instant.
     */
    fun toJson(): String = buildJsonObject {
        put("id", id)
        put("kind", kind)
        put("title", title)
        put("body", detail)
        put("taskId", taskId)
        // A null start writes JSON null, which fromObject reads back as a null startsAtMs.
        put("startsAt", startsAtMs?.let(PromptApi::iso))
        put("actions", buildJsonArray {
            actions.forEach { a ->
                add(buildJsonObject {
                    put("id", a.id)
                    put("label", a.label)
                    // A null needs is written as JSON null, and text() reads it back as null.
                    put("needs", a.needs)
                })
            }
        })
    }.toString()

    val contextual: Boolean get() = kind in CONTEXTUAL_KINDS
    val pulled: Boolean get() = kind in PULLED_KINDS

    companion object {
        val CONTEXTUAL_KINDS: Set<String> =
            setOf("untimed", "stale_timer", "late_start", "day_end")
        /**
         * Every contextual kind is also pulled; only "weekly" is pulled without being contextual.
         */
        val PULLED_KINDS: Set<String> = CONTEXTUAL_KINDS + "weekly"

        // Action ids that are dropped when parsing and never shown.
        private val HIDDEN = setOf("ignore")

        /** Parses a card from JSON text; null if the text is null or not a valid card. */
        fun fromJson(text: String?): PromptCard? = text?.let {
            // Invalid JSON, or valid JSON that is not an object (such as an array), throws here
            // and yields null.
            runCatching { fromObject(todayJson.parseToJsonElement(it) as JsonObject) }.getOrNull()
        }

        /** Builds a card from an already parsed object; null if it has no `id`. */
        fun fromObject(o: JsonObject): PromptCard? {
            // Only the id is required. Kind defaults to "due", and title and body default to
            // empty.
            val id = o.text("id") ?: return null
            return PromptCard(
                id = id,
                kind = o.text("kind") ?: "due",
                title = o.text("title") ?: "",
                detail = o.text("body") ?: "",
                actions = actionsOf(o["actions"]),
                taskId = o.text("taskId"),
                startsAtMs = parseInstant(o.text("startsAt")),
            )
        }

        /**
         * Keeps the array's order. Non-object items, items without a string id and hidden ids are
         * dropped, and a non-array gives an empty list.
         */
        fun actionsOf(el: JsonElement?): List<PromptAction> =
            (el as? JsonArray).orEmpty().mapNotNull { item ->
                (item as? JsonObject)?.let { obj ->
                    obj.text("id").takeUnless { it in HIDDEN }?.let { id ->
                        PromptAction(id, obj.text("label") ?: "", obj.text("needs"))
                    }
                }
            }

        /** Parses a JSON array of actions; empty if the text is blank or invalid. */
        fun actionsOfText(text: String?): List<PromptAction> {
            if (text.isNullOrBlank()) return emptyList()
            return runCatching { actionsOf(todayJson.parseToJsonElement(text)) }.getOrElse { emptyList() }
        }
    }
}
