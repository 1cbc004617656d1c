package live.today.app.data.remote

import java.net.URLEncoder

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.isActive

import live.today.app.data.RepoStatus
import live.today.app.data.Task
import live.today.app.data.TodayException

/**
 * Reads one task; a detail read without steps takes the steps, the pomodoro
 * count and, when its own is empty, the crumb from the repository's known copy.
 */
internal suspend fun ProducerScope<Task?>.taskBody(
    repository: RestRepository,
    id: String,
) {
    // Nothing is sent once the repository scope has ended.
    if (!repository.scope.isActive) return
    try {
        val text = repository.http.get(
            "/api/tasks/get?id=${URLEncoder.encode(id, "UTF-8")}",
        )
        val row = try {
            todayJson.decodeFromString<RowDto>(text)
        } catch (e: IllegalArgumentException) {
            // Bad JSON becomes BadReply, so it lands in the generic catch and marks the repository
            // offline.
            throw TodayException.BadReply(e)
        }
        val task = row.toTask(repository.work())
        val known = repository.known(id)
        // Merges only when the wire copy has no steps. Then pomosDone always comes from the known
        // copy.
        val merged = if (known != null && task.steps.isEmpty()) {
            // The wire may lack `crumb` too.
            task.copy(
                steps = known.steps,
                crumb = task.crumb.ifEmpty { known.crumb },
                pomosDone = known.pomosDone,
            )
        } else {
            task
        }
        send(merged)
        repository.statusFlow.value = RepoStatus.ONLINE
    } catch (e: TodayException.NotFound) {
        // A missing task emits null and leaves the status unchanged.
        send(null)
    } catch (e: TodayException.Unauthorized) {
        repository.statusFlow.value = RepoStatus.SIGNED_OUT
    } catch (e: TodayException) {
        // connected ↔ offline only; a 401 keeps SIGNED_OUT.
        if (repository.statusFlow.value != RepoStatus.SIGNED_OUT) {
            repository.statusFlow.value = RepoStatus.OFFLINE
        }
    }
}
