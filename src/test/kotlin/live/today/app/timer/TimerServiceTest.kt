/*
 * Starts TimerService over the demo session and reads its timer notification from the shadow
 * NotificationManager. Each button is pressed by replaying the saved intent of its action into
 * onStartCommand. The test checks that pause and resume flip the front timer and its buttons, and
 * that done completes the task, clears the timer and makes the service stop itself.
 */
package live.today.app.timer

import android.app.Notification
import android.app.NotificationManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import live.today.app.R
import live.today.app.Session
import live.today.app.TodayApplication
import live.today.app.app
import live.today.app.data.TaskStatus
import live.today.app.eventually
import live.today.app.repository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The foreground service that keeps the running timer in the shade, here over the demo session. */
@RunWith(RobolectricTestRunner::class)
class TimerServiceTest {
    @Test
    fun `the timer card follows the front timer, its buttons pause, resume and finish it, then the service goes`() {
        val container = (app() as TodayApplication).container
        // The demo can only be entered once the session has finished loading.
        eventually { container.session.value != Session.Loading }
        container.enterDemo()
        val repo = container.session.value.repository!!
        val shade = shadowOf(app().getSystemService(NotificationManager::class.java))
        // Created and started with start id 1; later presses use start id 2.
        val service = Robolectric.buildService(TimerService::class.java).create().startCommand(0, 1)
        fun buttons() = shade.getNotification(Notifications.TIMER_ID)?.actions?.map { it.title.toString() }
        fun label(id: Int) = app().getString(id)
        fun press(id: Int) {
            val button = shade.getNotification(Notifications.TIMER_ID).actions.single { it.title == label(id) }
            // Replays the saved intent behind the button's PendingIntent into onStartCommand, the
            // same path a tap would take.
            service.get().onStartCommand(shadowOf(button.actionIntent).savedIntent, 0, 2)
        }

        eventually { buttons() == listOf(label(R.string.done), label(R.string.pause)) }
        // The title carries the demo's running task.
        assertTrue(shade.getNotification(Notifications.TIMER_ID).extras.getCharSequence(Notification.EXTRA_TITLE)!!.contains("写周报"))
        press(R.string.pause)
        eventually { repo.timers.value.front?.paused == true && buttons() == listOf(label(R.string.done), label(R.string.resume)) }
        press(R.string.resume)
        eventually { repo.timers.value.front?.paused == false && label(R.string.pause) in buttons()!! }
        press(R.string.done)
        // Finishing the front timer makes the service stop itself.
        eventually { shadowOf(service.get()).isStoppedBySelf }
        assertEquals(null, repo.timers.value.front)
        // The finished timer's task is t-report, now DONE.
        assertEquals(TaskStatus.DONE, runBlocking { repo.task("t-report").first()!!.status })
    }
}
