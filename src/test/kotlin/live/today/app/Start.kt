package live.today.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import live.today.stub.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way its host does (README), with the backend's stand-in running: the manifest's
 * TodayApplication, then MainActivity, under Robolectric. Prints what the first screen shows and saves it to
 * target/start.png; then signs up as a person would, typing the stand-in's address, and does the same for the
 * schedule (target/start-schedule.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val stub = StubServer(dir = File(System.getProperty("javax.net.ssl.trustStore")).parentFile).start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val screen = Screen(activity)
            screen.waitFor("New account")
            show(activity, screen, "The first screen shows", "target/start.png")

            screen.type("Server", stub.url)
            screen.click("New account")
            screen.waitFor("I saved them")
            screen.click("I saved them")
            screen.waitFor("Add task")
            show(activity, screen, "After sign-up the schedule shows", "target/start-schedule.png")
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
