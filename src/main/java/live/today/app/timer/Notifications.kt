/*
 * Builds the app's notification channels and the ongoing timer notification shown by the
 * foreground service. timer() chooses the clock, body text and action buttons from the current
 * Live's state. It shows background timings as a subtext count and as expanded lines, and attaches
 * a content-hiding public version. Each button calls TimerService.action with a RESUME, FINISH or
 * PAUSE action string for that Live. createChannels must run before anything is posted on these
 * channels.
 */
package live.today.app.timer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import live.today.app.MainActivity
import live.today.app.R
import live.today.app.data.Live
import live.today.app.data.Primary
import live.today.app.data.primaryOf
import live.today.app.data.primaryReady
import live.today.app.ui.capped
import live.today.app.ui.clockText
import live.today.app.ui.elapsedMinutes
import live.today.app.ui.liveTitle
import live.today.app.ui.phaseLabel

object Notifications {
    const val CHANNEL_TIMER = "timer"
    const val CHANNEL_REMIND = "reminders"

    /** The foreground-service notification. Fixed id, so a second
     *  `startForeground` call can only ever replace the same one. */
    const val TIMER_ID = 1

    /**
     * Creating a channel that already exists keeps the user's chosen importance and only refreshes
     * the name and description, so this can run at every start.
     */
    fun createChannels(context: Context) {
        val m = context.getSystemService(NotificationManager::class.java)!!
        // Low importance: visible, but without sound.
        m.createNotificationChannel(
            NotificationChannel(CHANNEL_TIMER, context.getString(R.string.ch_timer), NotificationManager.IMPORTANCE_LOW).apply {
                description = context.getString(R.string.ch_timer_desc)
                setShowBadge(false)
            },
        )
        // Reminders may interrupt.
        m.createNotificationChannel(
            NotificationChannel(CHANNEL_REMIND, context.getString(R.string.ch_remind), NotificationManager.IMPORTANCE_HIGH).apply {
                description = context.getString(R.string.ch_remind_desc)
            },
        )
    }

    /**
     * Label for the main action button. Both break-ending primaries share one string, and
     * finishing the last step reads the same as done. The when is exhaustive over Primary, so any
     * new value must be mapped here.
     */
    internal fun primaryName(context: Context, live: Live): String =
        context.getString(
            when (primaryOf(live)) {
                Primary.END_BREAK, Primary.END_REST -> R.string.end_break
                Primary.FINISH_STEP -> R.string.finish_step
                Primary.FINISH_LAST_STEP, Primary.DONE -> R.string.done
            },
        )

    /** One line per backgrounded timing, for the main notification's
     *  expanded view, capped with a "more" line for the rest. */
    internal fun backgroundLines(context: Context, background: List<Live>, now: Long): List<String> {
        // capped splits the list into rows shown in full and a remainder in more. Each row shows
        // its title and its elapsed minutes at now, and a non-empty remainder becomes one count
        // line: two left over gives bg_more with 2.
        val capped = capped(background)
        return buildList {
            for (b in capped.rows) {
                add(context.getString(R.string.bg_line, b.title, context.getString(R.string.minutes_long, elapsedMinutes(b, now))))
            }
            if (capped.more.isNotEmpty()) add(context.getString(R.string.bg_more, capped.more.size))
        }
    }

    fun timer(
        context: Context,
        live: Live,
        now: Long,
        /** Everything else being timed; empty for a single timing. */
        background: List<Live> = emptyList(),
    ): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT makes every timer notification reuse one
        // PendingIntent. SINGLE_TOP brings back a MainActivity already on top instead of stacking
        // a new one.
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val res = context.resources
        // Running clock counting from the timing's base.
        val clock: (NotificationCompat.Builder) -> NotificationCompat.Builder = { b ->
            b.setUsesChronometer(true).setWhen(live.chronometerBase()).setShowWhen(true)
        }
        // Ongoing, silent and alert-once lets this notification be rebuilt repeatedly without
        // sounding, and the user cannot swipe it away.
        val builder = NotificationCompat.Builder(context, CHANNEL_TIMER)
            .setSmallIcon(R.drawable.ic_stat_today)
            .setContentTitle(liveTitle(res, live))
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_STOPWATCH)
            // Show at once, without the foreground-service deferral.
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setColorized(false)
            .addExtras(StatusPill.extras(StatusPill.text(res, live, now)))
        // With three other timings, the subtext is also_running filled with 3.
        if (background.isNotEmpty()) {
            builder.setSubText(context.getString(R.string.also_running, background.size))
        }

        // The clock style shows a number counting since `when`. Paused
        // has no such number — it shows the frozen value — so the style
        // is dropped rather than coaxed into pausing.
        val body: String
        // Exactly one branch assigns body. notStarted is tested first, so a timing that has not
        // started never reaches the rest or paused handling.
        if (live.notStarted) {
            // Not started yet: no elapsed number to show.
            builder.setShowWhen(false)
            body = phaseLabel(res, live, now)
            builder.addAction(
                0,
                context.getString(R.string.start_one),
                TimerService.action(context, "live.today.app.timer.RESUME", live),
            )
        } else if (live.isRestTimer) {
            clock(builder)
            body = phaseLabel(res, live, now)
            builder.addAction(
                0,
                primaryName(context, live),
                TimerService.action(context, "live.today.app.timer.FINISH", live),
            )
        } else {
            // When finish is ready it is added before pause or resume, so it becomes the first
            // button.
            if (primaryReady(live)) {
                builder.addAction(
                    0,
                    primaryName(context, live),
                    TimerService.action(context, "live.today.app.timer.FINISH", live),
                )
            }
            if (live.paused) {
                builder.setShowWhen(false)
                body = context.getString(R.string.n_paused_text, clockText(live, now))
                builder.addAction(
                    0,
                    context.getString(R.string.resume),
                    TimerService.action(context, "live.today.app.timer.RESUME", live),
                )
            } else {
                clock(builder)
                body = phaseLabel(res, live, now)
                builder.addAction(
                    0,
                    context.getString(R.string.pause),
                    TimerService.action(context, "live.today.app.timer.PAUSE", live),
                )
            }
        }
        builder.setContentText(body)

        // Expanded view: one line per thing being timed.
        if (background.isNotEmpty()) {
            builder.setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText((listOf(body) + backgroundLines(context, background, now)).joinToString("\n")),
            )
        }

        // Public version for a lock screen that hides content.
        val hidden = NotificationCompat.Builder(context, CHANNEL_TIMER)
            .setSmallIcon(R.drawable.ic_stat_today)
            .setContentTitle(context.getString(if (live.paused || live.notStarted) R.string.paused else R.string.timing))
            .apply { if (!live.paused && !live.notStarted) clock(this) else setShowWhen(false) }
            .build()

        return builder.setPublicVersion(hidden).build()
    }
}
