package live.today.app.update

import androidx.work.WorkManager
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import live.today.app.LocalServer
import live.today.app.LocalServer.Reply
import live.today.app.app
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

/** The update path as the update worker runs it: manifest, plan, verified download, the staged release. */
@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val server = LocalServer()
    private val apk = ByteArray(3000) { (it * 7).toByte() }
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private val client = ReleaseClient(OkHttpClient(), allowHttp = true)
    private val manifest get() = "${server.url}/u/manifest.json".toHttpUrl()

    @After fun stop() = server.close()

    private fun release(code: Long = 510) = Release(code, "0.5.10", "${server.url}/u/app.apk".toHttpUrl(), sha, 3000, null)

    @Test
    fun `the app's start schedules the daily update check`() {
        val check = WorkManager.getInstance(app()).getWorkInfosForUniqueWork(Updates.DAILY_WORK).get().single()
        assertEquals(TimeUnit.DAYS.toMillis(1), check.periodicityInfo?.repeatIntervalMillis)
    }

    @Test
    fun `a newer release is fetched, verified, staged, and still ready in the next process`() {
        server.on("/u/manifest.json", body = """{"versionCode":510,"versionName":" 0.5.10 ","url":"app.apk","sha256":"${sha.uppercase()}","size":3000,"notes":" ","x":1}""")
        server.on("/u/app.apk") { Reply(bytes = apk) }
        val release = client.fetch(manifest)
        assertEquals(release(), release)
        assertEquals("no-cache", server.calls("/u/manifest.json").single().headers["cache-control"])
        val store = UpdateStore(app())
        assertEquals(UpdatePlan.Download, Releases.plan(release, 509, store.ready.value, store.badSha256))

        val file = client.download(release, store.dir)
        store.setReady(ReadyUpdate(release, file))
        assertArrayEquals(apk, file.readBytes())
        assertEquals(listOf("tooo-510.apk"), store.dir.list()!!.toList())

        val next = UpdateStore(app())
        assertEquals(ReadyUpdate(release, file), next.ready.value)
        assertEquals(UpdatePlan.Downloaded, Releases.plan(release, 509, next.ready.value, null))
        assertEquals(UpdatePlan.UpToDate, Releases.plan(release, 510, next.ready.value, null))
        assertNull(UpdateStore(app(), installedVersionCode = 510).ready.value)
        assertTrue(store.dir.list()!!.isEmpty())
    }

    @Test
    fun `a manifest that is no coherent release, or a refusing server, stops the check`() {
        fun valid(vararg change: Pair<String, Any>) = (mapOf<String, Any>("versionCode" to 510, "versionName" to "1", "url" to "a.apk", "sha256" to sha, "size" to 3000) + change)
            .entries.joinToString(",", "{", "}") { (k, v) -> "\"$k\":" + if (v is String) "\"$v\"" else "$v" }
        fun refusal(text: String, allowHttp: Boolean = true) = runCatching { Releases.parse(text, manifest, allowHttp) }.exceptionOrNull()
        listOf(
            valid("versionCode" to 0), valid("versionName" to " "), valid("sha256" to sha.drop(1)), valid("sha256" to sha.replaceRange(0, 1, "g")),
            valid("size" to 0), valid("size" to Releases.MAX_APK_BYTES + 1), valid("url" to " "), "[]", "not json",
        ).forEach { assertTrue(it, refusal(it) is UpdateException.BadManifest) }
        assertTrue(refusal(valid(), allowHttp = false) is UpdateException.BadManifest)
        assertEquals("https://cdn.example/app.apk", Releases.parse(valid("url" to "https://cdn.example/app.apk"), manifest).apk.toString())

        fun fetchFails(reply: Reply): Throwable? {
            server.on("/u/manifest.json") { reply }
            return runCatching { client.fetch(manifest) }.exceptionOrNull()
        }
        assertEquals(404, (fetchFails(Reply(404, "{}")) as UpdateException.Refused).code)
        assertTrue(fetchFails(Reply(408, "{}")) is IOException)
        assertTrue(fetchFails(Reply(429, "{}")) is IOException)
        assertTrue(fetchFails(Reply(body = " ".repeat(64 * 1024) + valid())) is UpdateException.BadManifest)
    }

    @Test
    fun `a download that is not the promised file is thrown away and its hash left alone for six hours`() {
        fun downloadFails(reply: Reply): Throwable? {
            server.on("/u/app.apk") { reply }
            return runCatching { client.download(release(), app().cacheDir.resolve("dl")) }.exceptionOrNull()
        }
        assertTrue(downloadFails(Reply(bytes = apk.copyOf().also { it[0] = 1 })) is UpdateException.BadDownload)
        assertTrue(downloadFails(Reply(bytes = apk.copyOf(2999))) is UpdateException.BadDownload)
        assertTrue(downloadFails(Reply(bytes = apk + apk, chunked = true)) is UpdateException.BadDownload)
        assertTrue(downloadFails(Reply(bytes = apk.copyOf(2000), chunked = true)) is IOException)
        assertTrue(downloadFails(Reply(404, "{}")) is UpdateException.Refused)
        assertTrue(app().cacheDir.resolve("dl").list()!!.isEmpty())

        var now = 1_000_000L
        val store = UpdateStore(app(), now = { now })
        store.markBad(sha)
        assertEquals(UpdatePlan.KnownBad, Releases.plan(release(), 509, store.ready.value, store.badSha256))
        now += UpdateStore.BAD_FOR_MS
        assertEquals(UpdatePlan.Download, Releases.plan(release(), 509, store.ready.value, store.badSha256))
    }
}
