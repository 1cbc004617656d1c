/*
 * Runs under Robolectric with MemoryKeyStore installed so KeystoreCredentialStore can encrypt into
 * the "today.credentials" preferences. One test walks saving, loading, tampering, a replaced key,
 * clearing and a removed keystore provider, each failure expected to show as load() returning null
 * rather than an exception. The other checks ServerAddress.normalize on inputs it should accept
 * and refuse.
 */
package live.today.app.data.local

import android.content.Context
import android.util.Base64
import java.security.Security
import javax.crypto.spec.SecretKeySpec
import live.today.app.app
import live.today.app.data.Credentials
import live.today.app.data.TodayException.BadServerAddress
import live.today.app.data.TodayException.BadServerAddress.Reason
import live.today.stub.MemoryKeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What sign-in keeps on the device: the server address it accepts and the credentials it stores. */
@RunWith(RobolectricTestRunner::class)
class CredentialStoreTest {
    /**
     * The same preferences file the store writes, so the test can read and alter the stored blob
     * directly.
     */
    private val raw get() = app().getSharedPreferences("today.credentials", Context.MODE_PRIVATE)

    @Test
    fun `credentials saved are loaded on the next launch, kept encrypted, and lost with the key`() {
        val keystore = MemoryKeyStore.install()
        val store = KeystoreCredentialStore(app())
        assertNull(store.load())
        store.save(Credentials("https://a.example", "tok-1"))
        // The second save replaces the first, and a new store over the same preferences loads it,
        // as on the next launch.
        store.save(Credentials("https://b.example", "tok-2"))
        assertEquals(Credentials("https://b.example", "tok-2"), KeystoreCredentialStore(app()).load())
        // The blob is stored as unwrapped Base64; decoded, it must not hold the token as plain
        // text.
        val blob = Base64.decode(raw.getString("credentials", null), Base64.NO_WRAP)
        assertFalse(String(blob, Charsets.ISO_8859_1).contains("tok-2"))

        // One byte at index 20 is changed and written back; load then refuses the altered blob and
        // returns null.
        raw.edit().putString("credentials", Base64.encodeToString(blob.copyOf().also { it[20] = (it[20] + 1).toByte() }, Base64.NO_WRAP)).commit()
        assertNull(store.load())
        store.save(Credentials("https://b.example", "tok-3"))
        // Swapping the key the store uses makes the blob saved with the old key unreadable.
        keystore.secrets["today.credentials"] = SecretKeySpec(ByteArray(32), "AES")
        assertNull(store.load())

        store.save(Credentials("https://c.example", "tok-4"))
        store.clear()
        assertNull(store.load())

        // With the AndroidKeyStore provider removed, neither save nor load throws, and nothing
        // loads.
        Security.removeProvider("AndroidKeyStore")
        store.save(Credentials("https://d.example", "tok-5"))
        assertNull(store.load())
    }

    @Test
    fun `a server address is trimmed to one https form and refused when empty, plain http or no URL`() {
        // Spaces and the trailing slash are dropped, the host is lowercased and https is added.
        assertEquals("https://today.example", ServerAddress.normalize(" Today.Example/ ", allowHttp = false))
        assertEquals("https://today.example:8443/base", ServerAddress.normalize("https://today.example:8443/base/", false))
        assertEquals("http://10.0.2.2:8080", ServerAddress.normalize("http://10.0.2.2:8080", allowHttp = true))
        fun reason(raw: String) = runCatching { ServerAddress.normalize(raw, false) }.exceptionOrNull()?.let { (it as BadServerAddress).reason }
        // Blank input is EMPTY, http without allowHttp is HTTP_NOT_ALLOWED, and another scheme or
        // a space is MALFORMED.
        assertEquals(
            listOf(Reason.EMPTY, Reason.HTTP_NOT_ALLOWED, Reason.MALFORMED, Reason.MALFORMED),
            listOf(reason("  "), reason("http://today.example"), reason("ftp://today.example"), reason("today example")),
        )
    }
}
