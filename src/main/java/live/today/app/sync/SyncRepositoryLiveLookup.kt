/*
 * Implements LiveLookup as thin reads over the repository's store and its database, querying
 * afresh on every call.
 */
package live.today.app.sync

import kotlinx.serialization.json.jsonObject

/**
 * [LiveLookup] backed by the repository's store.
 */
internal class SyncRepositoryLiveLookup(private val repository: SyncRepository) : LiveLookup {
    override fun session(id: String) = repository.store.get("focus_sessions", id)

    /**
     * Yields null unless the row's deleted_at is nullish, so soft-deleted tasks are hidden.
     */
    override fun task(id: String) = repository.store.get("tasks", id).takeIf { isNullish(it?.get("deleted_at")) }

    override fun closedSeconds(taskId: String): Long {
        // julianday differences are in days, so multiplying by 86400 gives seconds (0.5 day →
        // 43200); the sum covers only closed, non-deleted entries and is rounded before the
        // integer cast.
        val row = repository.store.db
            .query(
                "select cast(round(sum((julianday(ended_at) - julianday(started_at)) * 86400.0)) as integer) as s " +
                    "from time_entries where deleted_at is null and ended_at is not null and task_id = ?",
                listOf(taskId),
            ).firstOrNull()
        // A missing row falls back to 0; with no matching entries SQL SUM leaves s null.
        return row?.let { long_(it, "s") } ?: 0L
    }

    /**
     * A null title becomes an empty string, so every crumb row still yields one entry.
     */
    override fun crumb(id: String?) = repository.store.db.view(repository.store.spec, "crumb", mapOf("id" to id)).map { text(it, "title").orEmpty() }

    override fun children(parentId: String) = repository.store.children(parentId)

    // 该会话最近一条待发 focus.rest 变更记下的时刻。
    override fun restTappedAt(sessionId: String) = repository.store.db
        .query("select args, at from pending_mutations where name = 'focus.rest' order by id desc")
        .firstOrNull { runCatching { syncJson.parseToJsonElement(text(it, "args").orEmpty()).jsonObject }.getOrNull()?.let { a -> str(a, "sessionId") } == sessionId }
        ?.let { text(it, "at") }
}
