package live.today.app

import java.io.File
import live.today.stub.StubServer
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val stub = StubServer(dir = File(System.getProperty("javax.net.ssl.trustStore")).parentFile, assets = File("src/main/assets/syncspec"))

    @Before fun start() { MemoryKeyStore.install(); stub.start() }
    @After fun stop() = stub.stop()

    @Test
    fun explore() {
        val screen = Screen(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        screen.waitFor("New account")
        println("HOME " + screen.texts())
        screen.type("https://", stub.url)
        screen.click("New account")
        screen.waitFor("I saved them")
        println("CODES " + screen.texts())
        screen.click("I saved them")
        Thread.sleep(2000); screen.idle()
        println("MAIN " + screen.texts())
    }
}
