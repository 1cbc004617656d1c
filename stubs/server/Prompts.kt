// The backend's stand-in (stubs/, not part of the app): prompts — reminders that come due, and nudges
// read off the space's state (a timer left running, a late start, the day's end, the weekly review,
// untimed time) — with claim (once per prompt across devices), act and the presence heartbeat.
package live.today.stub

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import live.today.app.core.mondayOf
import live.today.app.sync.Predictors
import live.today.app.sync.isNullish
import live.today.app.sync.isoMicro
import live.today.app.sync.obj
import live.today.app.sync.parseWireMs
import live.today.app.sync.plus
import live.today.app.sync.str
import live.today.app.sync.syncJson

/** A prompt endpoint's outcome: an HTTP status and its JSON body. */
class Reply(val code: Int, val body: JsonObject)

class Prompts(private val s: Space, private val now: Long) {
    private val zone = s.zone()
    private val today = s.dateOf(now)
    private val hm = DateTimeFormatter.ofPattern("HH:mm")
    private fun hm(ms: Long) = hm.format(Instant.ofEpochMilli(ms).atZone(zone))
    private fun at(d: LocalDate, h: Int) = d.atTime(h, 0).atZone(zone).toInstant().toEpochMilli()
    private fun action(id: String, label: String, needs: String? = null) =
        if (needs == null) obj("id" to id, "label" to label) else obj("id" to id, "label" to label, "needs" to needs)

    private fun card(id: String, kind: String, title: String, body: String, actions: List<JsonObject>, taskId: String?, at: Long, more: JsonObject? = null) =
        obj("id" to id, "kind" to kind, "title" to title, "body" to body, "actions" to JsonArray(actions),
            "taskId" to taskId, "at" to isoMicro(at)) + (more ?: JsonObject(emptyMap()))

    /** The nudges the space's state calls for now, less those already claimed or acted on. */
    fun current(): List<JsonObject> {
        val out = ArrayList<JsonObject>()
        val t = Timers(s, now)
        for (i in listOfNotNull(t.running) + t.background) {
            val since = parseWireMs(str(i["since"])) ?: continue
            val task = t.timed(i) ?: continue
            if (now - since < STALE_MS) continue
            out += card("stale:${str(i["entryId"]) ?: since}", "stale_timer", "Still on ${title(task)}?",
                "Timing since ${hm(since)}", listOf(action("stop", "Stop"), action("keep", "Keep going")), task, since + STALE_MS)
        }
        val timed = (listOfNotNull(t.running) + t.background).mapNotNull { t.timed(it) }.toSet()
        for (task in s.tasks()) {
            val id = str(task, "id") ?: continue
            if (!isNullish(task["deleted_at"]) || !isNullish(task["recurrence"]) || str(task, "status") != "pending") continue
            if (str(task, "scheduled_date") != today.toString() || id in timed) continue
            val start = str(task, "scheduled_time")?.let { runCatching { LocalTime.parse(it.take(5)) }.getOrNull() } ?: continue
            val startMs = today.atTime(start).atZone(zone).toInstant().toEpochMilli()
            if (now < startMs + LATE_MS || s.closedSeconds(id) > 0) continue
            out += card("late:$id:$today", "late_start", "${title(id)} was due at ${hm(startMs)}", "Start it now?",
                listOf(action("start", "Start"), action("ignore", "Ignore")), id, startMs + LATE_MS,
                obj("startsAt" to isoMicro(startMs)))
        }
        if (now >= at(today, 21)) {
            val done = s.tasks().count { str(it, "status") == "done" && parseWireMs(str(it, "completed_at"))?.let(s::dateOf) == today }
            val f = farm(s, today, now)
            out += card("day_end:$today", "day_end", "The day is ending",
                "$done done, ${(f.totalSeconds / 60).toInt()} min focused", listOf(action("fill_gaps", "Fill gaps"), action("ignore", "Later")),
                null, at(today, 21))
        }
        val monday = mondayOf(today)
        val reviewed = s.rows.getValue("weekly_reviews").values.any { isNullish(it["deleted_at"]) && str(it, "week_start") == monday.toString() }
        if (today.dayOfWeek == DayOfWeek.SUNDAY && now >= at(today, 18) && !reviewed) {
            out += card("weekly:$monday", "weekly", "Weekly review", "Look back at the week and plan the next",
                listOf(action("open_review", "Review"), action("ignore", "Later")), null, at(today, 18))
        }
        val idle = s.untimedSince(now)
        if (!t.timing && idle != null && now - idle >= UNTIMED_MS) out += untimed("untimed:$idle", idle)
        return out.filter { s.prompts[str(it, "id")] == null }
    }

    private fun untimed(id: String, since: Long) = card(id, "untimed", "Nothing timed since ${hm(since)}",
        "What were you doing?", listOf(action("pick", "Pick a task", "task_id"), action("rest", "Resting"), action("ignore", "Ignore")),
        null, since + UNTIMED_MS, obj("since" to isoMicro(since)))

    private fun title(taskId: String?) = str(s.task(taskId), "title") ?: ""

    /** GET /api/prompts */
    fun list() = Reply(200, obj("prompts" to JsonArray(current())))

    /** The card of a due reminder row. */
    private fun reminderCard(r: JsonObject): JsonObject {
        val task = s.task(str(r, "task_id"))
        val date = str(task, "scheduled_date")
        val time = str(task, "scheduled_time")?.take(5)
        val starts = if (date != null && time != null) runCatching {
            isoMicro(LocalDate.parse(date).atTime(LocalTime.parse(time)).atZone(zone).toInstant().toEpochMilli())
        }.getOrNull() else null
        val actions = runCatching { syncJson.parseToJsonElement(str(r, "actions") ?: "[]") as JsonArray }.getOrNull() ?: JsonArray(emptyList())
        return obj("id" to str(r, "id"), "kind" to (str(r, "kind") ?: "due"), "title" to (str(r, "title") ?: ""),
            "body" to (str(r, "body") ?: ""), "actions" to actions, "taskId" to str(r, "task_id"), "startsAt" to starts)
    }

    /** POST /api/prompts/claim: the first device to claim a prompt shows it; every other is told to hide. */
    fun claim(body: JsonObject): Reply {
        val id = str(body, "id")
        if (id == null) {
            if (str(body, "kind") != "untimed") return Reply(400, obj("error" to "no id"))
            val since = parseWireMs(str((body["facts"] as? JsonObject)?.get("since"))) ?: return Reply(400, obj("error" to "no since"))
            if (Timers(s, now).timing) return hide("timing")
            val key = "untimed:busy:$since"
            if (s.prompts[key] != null) return hide("claimed")
            return show(untimed(key, since))
        }
        s.get("reminders", id)?.let { r ->
            val task = s.liveTask(str(r, "task_id"))
            if (str(r, "status") != "scheduled" || !isNullish(r["deleted_at"])) return hide("claimed")
            if (task == null || str(task, "status") in setOf("done", "dropped")) return hide("done")
            val fire = parseWireMs(str(r, "snoozed_until")) ?: parseWireMs(str(r, "fire_at")) ?: now
            if (fire > now + 60_000) return Reply(200, obj("show" to false, "reason" to "early", "retryAt" to isoMicro(fire)))
            s.patch("reminders", id, obj("status" to "fired", "updated_at" to isoMicro(now)))
            return show(reminderCard(r))
        }
        if (s.prompts[id] != null) return hide("claimed")
        val card = current().firstOrNull { str(it, "id") == id } ?: return hide("gone")
        return show(card)
    }

    private fun hide(reason: String) = Reply(200, obj("show" to false, "reason" to reason))

    private fun show(card: JsonObject): Reply {
        s.prompts[str(card, "id")!!] = PromptMark(claimed = true, card = card)
        return Reply(200, obj("show" to true) + card)
    }

    /** POST /api/prompts/act: does what the button says; 404 for an unknown prompt, 409 once acted on. */
    fun act(body: JsonObject): Reply {
        val id = str(body, "id") ?: return Reply(400, obj("error" to "no id"))
        val action = str(body, "action") ?: return Reply(400, obj("error" to "no action"))
        val reminder = s.get("reminders", id)
        val mark = s.prompts[id]
            ?: (reminder?.let { PromptMark(card = reminderCard(it)) } ?: current().firstOrNull { str(it, "id") == id }?.let { PromptMark(card = it) })
                ?.also { s.prompts[id] = it }
            ?: return Reply(404, obj("error" to "no such prompt"))
        if (mark.acted) return Reply(409, obj("error" to "already acted"))
        val card = mark.card
        val taskId = str(body, "taskId") ?: str(card, "taskId")
        val moved = ArrayList<String>()
        var weekStart: String? = null
        val result: String = when (action) {
            "ignore", "keep", "fill_gaps" -> ""
            "open_review" -> {
                weekStart = id.removePrefix("weekly:").takeIf { id.startsWith("weekly:") } ?: mondayOf(today).toString(); ""
            }
            "stop" -> Timers(s, now).let { t ->
                val r = t.pause(taskId ?: "").also { t.save() }
                if (r.status == "ok") "Stopped ${title(taskId)}" else "${title(taskId)} is not running"
            }
            "start" -> {
                val t = Timers(s, now)
                val r = t.start(taskId ?: "", false, null).also { t.save() }
                if (r.status == "ok") { moved += taskId!!; "Timing ${title(taskId)}" } else "Could not start"
            }
            "done" -> {
                val t = s.liveTask(taskId) ?: return Reply(404, obj("error" to "no such task"))
                val v = s.view(isoMicro(now), now, "")
                Predictors.predict("task.complete", obj("id" to taskId), v).forEach(s::apply)
                Timers(s, now).apply { completed(Predictors.subtree(v, taskId!!).mapNotNull { str(it, "id") }.toSet()); save() }
                moved += taskId!!
                "Done: ${str(t, "title") ?: ""}"
            }
            "snooze" -> {
                if (reminder == null) return Reply(400, obj("error" to "not a reminder"))
                val until = now + SNOOZE_MS
                s.patch("reminders", id, obj("status" to "scheduled", "snoozed_until" to isoMicro(until), "updated_at" to isoMicro(now)))
                s.prompts.remove(id)
                return Reply(200, obj("result" to "Snoozed until ${hm(until)}", "moved" to JsonArray(emptyList())))
            }
            "pick", "rest" -> {
                val since = parseWireMs(str(card, "since")) ?: return Reply(400, obj("error" to "not an untimed prompt"))
                if (action == "pick" && s.liveTask(taskId) == null) return Reply(400, obj("error" to "pick a task"))
                val at = isoMicro(now)
                s.put("time_entries", obj(
                    "id" to UUID.randomUUID().toString(), "created_at" to at, "updated_at" to at, "deleted_at" to null,
                    "task_id" to (if (action == "pick") taskId else null),
                    "label" to (if (action == "pick") title(taskId) else Timers.REST_LABEL),
                    "started_at" to isoMicro(since), "ended_at" to at, "source" to "prompt", "note" to "",
                    "session_id" to null, "version" to 0, "rest" to (action == "rest"),
                ))
                if (action == "pick") moved += taskId!!
                val min = (now - since) / 60_000
                if (action == "pick") "Logged $min min to ${title(taskId)}" else "Logged $min min of rest"
            }
            else -> return Reply(400, obj("error" to "unknown action $action"))
        }
        mark.acted = true
        if (reminder != null && str(s.get("reminders", id), "status") == "scheduled") {
            s.patch("reminders", id, obj("status" to "done", "updated_at" to isoMicro(now)))
        }
        return Reply(200, obj("result" to result, "moved" to JsonArray(moved.map { kotlinx.serialization.json.JsonPrimitive(it) }), "weekStart" to weekStart))
    }

    /** POST /api/presence: an active phone with nothing timed for a while gets the untimed prompt. */
    fun presence(body: JsonObject): Reply {
        val idle = s.untimedSince(now)
        if (str(body, "state") != "active" || Timers(s, now).timing || idle == null || now - idle < UNTIMED_MS) {
            return Reply(200, obj("show" to false))
        }
        val key = "untimed:$idle"
        if (s.prompts[key] != null) return Reply(200, obj("show" to false))
        val card = untimed(key, idle)
        s.prompts[key] = PromptMark(claimed = true, card = card)
        return Reply(200, obj("show" to true, "prompt" to card))
    }

    companion object {
        const val STALE_MS = 2 * 3600_000L
        const val LATE_MS = 10 * 60_000L
        const val UNTIMED_MS = 30 * 60_000L
        const val SNOOZE_MS = 10 * 60_000L
    }
}
