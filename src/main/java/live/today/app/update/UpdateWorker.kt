package live.today.app.update

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.withLock
import live.today.app.TodayApplication
import live.today.app.data.remote.sharedClient

/**
 * Checks the release manifest and, when a newer release is planned, downloads it
 * and offers it to the user through a notification. Runs under the update store's
 * lock so it never races other parts of the update path.
 */
class UpdateWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Without a manifest URL there is nothing to check.
        val url = Updates.manifestUrl ?: return Result.success()

        val container = (applicationContext as TodayApplication).container
        val store = container.updates

        val client = ReleaseClient(
            sharedClient.newBuilder()
                .readTimeout(30, TimeUnit.SECONDS)
                .callTimeout(9, TimeUnit.MINUTES)
                .build(),
            false,
        )

        return store.lock.withLock {
            try {
                // Cancelling the worker interrupts the blocking fetch.
                val release = runInterruptible(Dispatchers.IO) { client.fetch(url) }
                // This is set only after a successful fetch, so a network failure leaves the last
                // check time unchanged.
                store.checkedAt = System.currentTimeMillis()

                when (val plan = Releases.plan(release, 509L, store.ready.value, store.badSha256)) {
                    UpdatePlan.UpToDate -> {
                        store.clear()
                        Updates.cancelNotification(applicationContext)
                    }
                    UpdatePlan.KnownBad -> Unit
                    UpdatePlan.Downloaded -> store.ready.value?.let { offer(store, it) }

                    UpdatePlan.Download -> {
                        // On a metered network the work ends as success rather than retry, leaving
                        // the download to the job scheduled for unmetered networks.
                        if (Updates.mustWaitForUnmetered(applicationContext)) {
                            Updates.retryOnUnmetered(applicationContext)
                            return@withLock Result.success()
                        }
                        val file = runInterruptible(Dispatchers.IO) {
                            client.download(release, store.dir)
                        }
                        val update = ReadyUpdate(release, file)
                        // The ready update is stored before the offer, so the downloaded file is
                        // kept even if no notification is shown.
                        store.setReady(update)
                        offer(store, update)
                    }
                }
                Result.success()
            } catch (_: IOException) {
                // Network trouble is transient, so nothing is recorded and the work is retried.
                Result.retry()
            } catch (_: UpdateException.Refused) {
                // Counts as a completed check; the release is not marked bad.
                store.checkedAt = System.currentTimeMillis()
                Result.success()
            } catch (_: UpdateException.BadManifest) {
                Result.success()
            } catch (bad: UpdateException.BadDownload) {
                // Remember the hash so the same download is not tried again.
                store.markBad(bad.sha256)
                Result.success()
            }
        }
    }

    private fun offer(store: UpdateStore, ready: ReadyUpdate) {
        val code = ready.release.versionCode
        // The notification counts as sent only when notifyReady returns true, so an offer that was
        // not shown is made again on a later run.
        if (store.shouldNotify(code) && Updates.notifyReady(applicationContext, ready)) {
            store.notified(code)
        }
    }
}
