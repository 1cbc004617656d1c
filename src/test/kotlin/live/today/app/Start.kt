package live.today.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import live.today.stub.MemoryKeyStore
import live.today.stub.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way its host does (README), with the backend's stand-in running and the keystore's
 * stand-in (stubs/) installed: the manifest's TodayApplication, then MainActivity, under Robolectric. Prints what
 * the first screen shows and saves it to target/start.png; then signs up as a person would, typing the stand-in's
 * address, and does the same for the schedule (target/start-schedule.png); then starts the app again as a new
 * process would, still signed in (target/start-again.png). With -Dtoday.update.url set, the network then comes up,
 * the app's daily update check runs, and the notification it posts is printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        MemoryKeyStore.install()
        val stub = StubServer(dir = File(System.getProperty("javax.net.ssl.trustStore")).parentFile).start()
        try {
            val first = Robolectric.buildActivity(MainActivity::class.java).setup()
            val activity = first.get()
            val screen = Screen(activity)
            screen.waitFor("New account")
            show(activity, screen, "The first screen shows", "target/start.png")

            screen.type("Server", stub.url)
            screen.click("New account")
            screen.waitFor("I saved them")
            screen.click("I saved them")
            screen.waitFor("Add task")
            show(activity, screen, "After sign-up the schedule shows", "target/start-schedule.png")

            first.pause().stop().destroy()
            restartApp()
            val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val next = Screen(again)
            next.waitFor("Add task")
            show(again, next, "Started again, the app shows", "target/start-again.png")

            // With -Dtoday.update.url set, the network comes up and the app's daily update check runs against it.
            if (System.getProperty("today.update.url") != null) {
                online()
                val note = eventually { shadowOf(app().getSystemService(NotificationManager::class.java)).allNotifications.singleOrNull() }
                println("The update check posted: ${note.extras.getCharSequence(Notification.EXTRA_TITLE)} (${note.extras.getCharSequence(Notification.EXTRA_SUB_TEXT)})")
            }
        } finally {
            stub.stop()
        }
    }

    private fun show(activity: Activity, screen: Screen, title: String, file: String) {
        println(screen.texts().joinToString("\n", "$title:\n"))
        val view = activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        File(file).outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
