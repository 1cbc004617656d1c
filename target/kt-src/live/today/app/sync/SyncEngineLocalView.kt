/*
 * Gives sync code a LocalView over a SyncEngine's store, tagged with its `at` value. today, tz,
 * overlay and deviceId are captured once when the view is built, while every lookup reaches the
 * store on each call.
 */
package live.today.app.sync

import kotlinx.serialization.json.JsonObject

internal class SyncEngineLocalView(
    override val at: String,
    private val engine: SyncEngine,
) : LocalView {
    override val today = engine.today()
    override val tz = engine.tz()
    override val overlay = engine.store.overlay()
    override val deviceId = engine.deviceId()

    /**
     * A table the store does not know yields null without querying it, and firstRow below follows
     * the same rule.
     */
    override fun get(t: String, key: String): JsonObject? =
        if (engine.store.knows(t)) engine.store.get(t, key) else null

    override fun firstRow(t: String): JsonObject? =
        if (engine.store.knows(t)) engine.store.firstRow(t) else null

    override fun children(parentId: String) = engine.store.children(parentId)
    override fun allChildren(parentId: String) = engine.store.allChildren(parentId)
    override fun maxDayRank(date: String, except: String?) = engine.store.maxDayRank(date, except)
    override fun minDayRank(date: String) = engine.store.minDayRank(date)
    override fun flaggedIds() = engine.store.flaggedIds()
}
