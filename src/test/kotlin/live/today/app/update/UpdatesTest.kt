/*
 * Exercises the update path twice over: once whole, with the app's scheduled daily check run
 * against a StubServer that serves a 3000-byte APK as version 510 "0.5.10", and once in pieces,
 * with Releases.parse, Releases.plan, ReleaseClient and UpdateStore driven directly against a
 * LocalServer. The tests share both servers, the temp APK file and the system property
 * "today.update.url". stop() closes both servers, unbinds the WorkManager delegate and clears that
 * property, so the next test starts with neither the servers nor the property left over.
 */
package live.today.app.update

import android.app.Notification
import android.app.NotificationManager
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import live.today.app.LocalServer
import live.today.app.LocalServer.Reply
import live.today.app.TodayApplication
import live.today.app.app
import live.today.app.eventually
import live.today.app.online
import live.today.app.restartApp
import live.today.stub.StubServer
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The update path: the app's daily check against the stand-in, then the rules of the manifest, the download and the staged release. */
@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val server = LocalServer()
    /**
     * Byte i is i*7 truncated to a byte; for example, byte 40 is 280 - 256 = 24. The content is
     * fixed, so its hash is too, and reversing it keeps the size of 3000 but changes the hash.
     */
    private val apk = ByteArray(3000) { (it * 7).toByte() }
    /**
     * Lowercase hex of the SHA-256, 64 characters, built with two digits per byte.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    /**
     * allowHttp is on because the manifests come from the LocalServer's address, which the third
     * test shows is refused when allowHttp is false.
     */
    private val client = ReleaseClient(OkHttpClient(), allowHttp = true)
    /**
     * A getter, so it follows server.url; a relative "url" such as "app.apk" resolves against it
     * to server.url + "/u/app.apk", which is what release() expects.
     */
    private val manifest get() = "${server.url}/u/manifest.json".toHttpUrl()

    private val apkFile = File.createTempFile("today", ".apk").apply { writeBytes(apk) }
    /**
     * Serves apkFile as version 510, so an app installed below that finds an update; writing to
     * apkFile before the check changes what it serves.
     */
    private val stub = StubServer(dir = File(System.getProperty("javax.net.ssl.trustStore")).parentFile, apk = apkFile, apkVersionCode = 510, apkVersionName = "0.5.10").start()
    private val updates get() = (app() as TodayApplication).container.updates

    @After fun stop() {
        server.close()
        stub.stop()
        WorkManagerImpl.setDelegate(null)
        System.clearProperty("today.update.url")
    }

    /**
     * Built to equal what Releases.parse yields for a manifest of this APK under the LocalServer:
     * the hash is lowercase, the size is 3000 and the notes are null.
     */
    private fun release(code: Long = 510) = Release(code, "0.5.10", "${server.url}/u/app.apk".toHttpUrl(), sha, 3000, null)

    /** The app starts with the setting pointing at the stand-in, on a fresh WorkManager, and runs the daily check it scheduled until [done]. */
    private fun <T> runDailyCheck(done: () -> T?): T {
        // Set before restartApp, so that the check the restarted app schedules asks the
        // StubServer's manifest.
        System.setProperty("today.update.url", "${stub.url}/download/android.json")
        WorkManagerImpl.setDelegate(WorkManagerImpl(app(), Configuration.Builder().build()))
        // The check this test's first start scheduled may have run already (against the build's address).
        WorkManager.getInstance(app()).run { cancelUniqueWork(Updates.DAILY_WORK).result.get(); pruneWork().result.get() }
        // The restart schedules DAILY_WORK on the WorkManager bound just above; single() fails if
        // it is missing or doubled.
        restartApp()
        val daily = WorkManager.getInstance(app()).getWorkInfosForUniqueWork(Updates.DAILY_WORK).get().single()
        // One day is 86,400,000 ms.
        assertEquals(TimeUnit.DAYS.toMillis(1), daily.periodicityInfo?.repeatIntervalMillis)
        return eventually { online(); done() }
    }

    @Test
    fun `the daily check finds a newer release on the stand-in, downloads and verifies it, and its "Update ready" opens the installer`() {
        // singleOrNull keeps the wait going while there is no notification, or more than one.
        val note = runDailyCheck { shadowOf(app().getSystemService(NotificationManager::class.java)).allNotifications.singleOrNull() }
        assertEquals("Update ready", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("0.5.10", note.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString())
        note.contentIntent.send()
        assertEquals(InstallActivity::class.java.name, shadowOf(app()).nextStartedActivity.component?.className)
        val store = updates
        val ready = store.ready.value!!
        assertArrayEquals(apk, ready.file.readBytes())

        // A second UpdateStore built on the same app sees the same ready release, so the release
        // outlives the instance that downloaded it.
        assertEquals(ready, UpdateStore(app()).ready.value)
        // With the file ready and version 509 installed, the plan is Downloaded; with 510
        // installed, it is UpToDate.
        assertEquals(UpdatePlan.Downloaded, Releases.plan(ready.release, 509, ready, null))
        assertEquals(UpdatePlan.UpToDate, Releases.plan(ready.release, 510, ready, null))
        // A store told that 510 is installed drops the ready release and, as the next check shows,
        // empties its dir.
        assertNull(UpdateStore(app(), installedVersionCode = 510).ready.value)
        assertTrue(store.dir.list()!!.isEmpty())
    }

    @Test
    fun `an APK that does not match the manifest's hash is refused and its hash marked bad`() {
        // The APK keeps its size but no longer matches the manifest's hash.
        apkFile.writeBytes(apk.reversedArray())
        // Waits until the check records the manifest's hash as bad; nothing is kept and no
        // notification is shown.
        assertEquals(sha, runDailyCheck { updates.badSha256 })
        assertNull(updates.ready.value)
        assertTrue(updates.dir.list()!!.isEmpty())
        assertTrue(shadowOf(app().getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun `a manifest that is no coherent release, or a refusing server, stops the check`() {
        // Builds the JSON of a coherent release with some keys overridden; strings are quoted and
        // numbers written bare, so valid("size" to 0) gives ..."size":0}.
        fun valid(vararg change: Pair<String, Any>) = (mapOf<String, Any>("versionCode" to 510, "versionName" to "1", "url" to "a.apk", "sha256" to sha, "size" to 3000) + change)
            .entries.joinToString(",", "{", "}") { (k, v) -> "\"$k\":" + if (v is String) "\"$v\"" else "$v" }
        // Gives the exception that parse threw, or null when it accepted the text.
        fun refusal(text: String, allowHttp: Boolean = true) = runCatching { Releases.parse(text, manifest, allowHttp) }.exceptionOrNull()
        // Cases in order: versionCode 0, a blank name, a 63-digit hash, a non-hex digit, size 0, a
        // size over MAX_APK_BYTES, a blank url, a JSON array and non-JSON.
        listOf(
            valid("versionCode" to 0), valid("versionName" to " "), valid("sha256" to sha.drop(1)), valid("sha256" to sha.replaceRange(0, 1, "g")),
            valid("size" to 0), valid("size" to Releases.MAX_APK_BYTES + 1), valid("url" to " "), "[]", "not json",
        ).forEach { assertTrue(it, refusal(it) is UpdateException.BadManifest) }
        assertTrue(refusal(valid(), allowHttp = false) is UpdateException.BadManifest)
        // Parsing trims versionName, lowercases the hash, ignores the unknown key "x", turns blank
        // notes into null and resolves the relative url.
        assertEquals(release(), Releases.parse("""{"versionCode":510,"versionName":" 0.5.10 ","url":"app.apk","sha256":"${sha.uppercase()}","size":3000,"notes":" ","x":1}""", manifest, true))
        // An absolute url is kept as given, even on another host.
        assertEquals("https://cdn.example/app.apk", Releases.parse(valid("url" to "https://cdn.example/app.apk"), manifest).apk.toString())

        fun fetchFails(reply: Reply): Throwable? {
            server.on("/u/manifest.json") { reply }
            return runCatching { client.fetch(manifest) }.exceptionOrNull()
        }
        // Only the 404 turns into Refused, which carries the status; 408 and 429 come out as plain
        // IOException.
        assertEquals(404, (fetchFails(Reply(404, "{}")) as UpdateException.Refused).code)
        assertTrue(fetchFails(Reply(408, "{}")) is IOException)
        assertTrue(fetchFails(Reply(429, "{}")) is IOException)
        // Valid JSON after 65,536 spaces is still refused, so the length of the body counts, not
        // just its content.
        assertTrue(fetchFails(Reply(body = " ".repeat(64 * 1024) + valid())) is UpdateException.BadManifest)
    }

    @Test
    fun `a download that is not the promised file is thrown away and its hash left alone for six hours`() {
        fun downloadFails(reply: Reply): Throwable? {
            server.on("/u/app.apk") { reply }
            return runCatching { client.download(release(), app().cacheDir.resolve("dl")) }.exceptionOrNull()
        }
        // With a fixed length, 2999 bytes are BadDownload; sent chunked, 6000 bytes are
        // BadDownload, while 2000 bytes cut short are an IOException.
        assertTrue(downloadFails(Reply(bytes = apk.copyOf(2999))) is UpdateException.BadDownload)
        assertTrue(downloadFails(Reply(bytes = apk + apk, chunked = true)) is UpdateException.BadDownload)
        assertTrue(downloadFails(Reply(bytes = apk.copyOf(2000), chunked = true)) is IOException)
        assertTrue(downloadFails(Reply(404, "{}")) is UpdateException.Refused)
        // None of the four failures leaves a file in the download dir.
        assertTrue(app().cacheDir.resolve("dl").list()!!.isEmpty())

        // A clock under the test's control, so expiry can be stepped over without waiting.
        var now = 1_000_000L
        val store = UpdateStore(app(), now = { now })
        store.markBad(sha)
        assertEquals(UpdatePlan.KnownBad, Releases.plan(release(), 509, store.ready.value, store.badSha256))
        // Once BAD_FOR_MS has passed since markBad, the same hash plans a Download again.
        now += UpdateStore.BAD_FOR_MS
        assertEquals(UpdatePlan.Download, Releases.plan(release(), 509, store.ready.value, store.badSha256))
    }
}
