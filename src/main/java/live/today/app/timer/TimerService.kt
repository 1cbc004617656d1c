package live.today.app.timer

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import live.today.app.R
import live.today.app.TodayApplication
import live.today.app.repository
import live.today.app.data.Live
import live.today.app.data.Timers
import live.today.app.data.TodayException
import live.today.app.prompts.Countdown

/**
 * The foreground service drawing the timer notification. It observes the repository timer flow
 * and redraws the notification while there is a front timer, stopping itself when there is none;
 * pause / resume / finish arrive as action intents and act on the front timer.
 */
class TimerService : LifecycleService() {
    /**
     * Set at most once per service instance, so repeated start commands never launch a second
     * collector.
     */
    private var watch: Job? = null
    /** Whether we are currently in the foreground state (so [stop] knows to demote). */
    private var foreground = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        val container = (application as TodayApplication).container

        val current = container.session.value.repository?.timers?.value
        // This has to come before the early stop: a service launched with startForegroundService
        // must call startForeground even when it exits at once.
        goForeground(current)
        // Nothing is timing (or signed out): there is no timer to host, so bow out.
        if (current?.front == null) {
            stop()
            return START_NOT_STICKY
        }

        // A notification action: act on the front timer, then let the flow redraw the card.
        intent?.action?.let { action ->
            lifecycleScope.launch {
                val repo = container.session.value.repository ?: return@launch
                try {
                    // The front is read again here, not taken from current, because this coroutine
                    // runs later and the front may have changed.
                    val front = repo.timers.value.front ?: return@launch
                    when (action) {
                        ACTION_PAUSE -> repo.pause(front.taskId)
                        ACTION_RESUME -> repo.start(front.taskId)
                        ACTION_FINISH -> repo.finishLive(front)
                    }
                } catch (_: TodayException) {
                    // Best-effort from the shade.
                }
            }
        }

        // Follow the live timer set across session changes: while there is a front timer keep
        // its card drawn, and when there is none, stop the service.
        if (watch == null) watch = lifecycleScope.launch {
            // collectLatest cancels the redraw loop below whenever a new timer set or session
            // arrives, so the loop only ever redraws the latest snapshot.
            container.session.flatMapLatest { it.repository?.timers ?: flowOf(null) }
                .collectLatest { timers ->
                    val live = timers?.front
                    if (timers == null || live == null) {
                        stop()
                        return@collectLatest
                    }
                    notify(timers)
                    // Redraw the card each time StatusPill reports its text going stale.
                    while (true) {
                        // A null from nextRepost ends the loop; the card then stays as drawn until
                        // the flow emits again.
                        delay(StatusPill.nextRepost(live, System.currentTimeMillis(), timers.background)
                            ?: break)
                        notify(timers)
                    }
                }
        }
        return START_NOT_STICKY
    }

    /**
     * Enters the foreground state with the front timer's card, or with a silent holding
     * notification when nothing is timing, since a started foreground service always owes the
     * system a foreground call; the caller then tears the service down in that case.
     */
    private fun goForeground(t: Timers?) {
        val front = t?.front
        if (front != null) Countdown.cancelAll(this)
        // front is non-null only when t is, so t!! cannot fail here.
        val note = if (front != null) Notifications.timer(this, front, System.currentTimeMillis(), t!!.background)
        else NotificationCompat.Builder(this, "timer")
            .setSmallIcon(R.drawable.ic_stat_today)
            .setSilent(true)
            .build()
        // The special-use type exists only from API 34; older versions pass no type.
        val type = if (Build.VERSION.SDK_INT >= 34)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
        // Notification id 1 is shared with notify, so each redraw replaces this foreground card
        // instead of posting a second one.
        ServiceCompat.startForeground(this, 1, note, type)
        foreground = true
    }

    /**
     * Draws the timer card for the front timer, cancelling any countdown notifications first.
     * Does nothing when there is no front timer.
     */
    internal fun notify(t: Timers) {
        val front = t.front ?: return
        Countdown.cancelAll(this)
        getSystemService(NotificationManager::class.java)!!
            .notify(1, Notifications.timer(this, front, System.currentTimeMillis(), t.background))
    }

    /** Leaves the foreground state, stops following the timer flow and stops the service. */
    internal fun stop() {
        if (foreground) ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        foreground = false
        // stop can run inside the watch coroutine itself; cancel only takes effect at its next
        // suspension, so stopSelf below still runs.
        watch?.cancel()
        watch = null
        stopSelf()
    }

    companion object {
        const val ACTION_PAUSE = "live.today.app.timer.PAUSE"
        const val ACTION_RESUME = "live.today.app.timer.RESUME"
        const val ACTION_FINISH = "live.today.app.timer.FINISH"

        /** Starts (if absent) and feeds the timer service — call after a timer actually starts. */
        fun start(context: Context) {
            val intent = Intent(context, TimerService::class.java)
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * A PendingIntent delivering one control action for [live] back to the service. The
         * request code is derived from the action, so each button's intent is distinct; the
         * task id travels as an extra.
         */
        internal fun action(context: Context, action: String, live: Live): PendingIntent {
            val intent = Intent(context, TimerService::class.java)
                .setAction(action)
                .putExtra("task", live.taskId)
            // FLAG_UPDATE_CURRENT replaces the task extra on an existing intent for the same
            // action.
            return PendingIntent.getService(
                context, action.hashCode(),
                intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }
    }
}
