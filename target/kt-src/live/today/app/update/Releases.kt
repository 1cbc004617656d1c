package live.today.app.update

import java.io.File
import java.security.MessageDigest

import kotlinx.serialization.json.Json

import okhttp3.HttpUrl

/**
 * Update decisions and manifest parsing.
 */
object Releases {
    /** Largest APK size a manifest may declare. */
    const val MAX_APK_BYTES = 200L * 1024 * 1024

    /**
     * Extra fields in the manifest are ignored rather than failing the parse.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Parses a manifest, treating the whole of it as untrusted input; the APK's bytes are re-verified
     * against [Release.sha256] later, here anything that isn't a coherent release is rejected.
     *
     * @param from where the manifest came from — the APK URL may be relative to it.
     * @throws UpdateException.BadManifest on any invalid manifest.
     */
    fun parse(text: String, from: HttpUrl, allowHttp: Boolean = false): Release {
        val m = try {
            json.decodeFromString<UpdateManifest>(text)
        } catch (e: IllegalArgumentException) {
            throw UpdateException.BadManifest("not a manifest: ${e.message}")
        }
        if (m.versionCode <= 0) throw UpdateException.BadManifest("versionCode ${m.versionCode}")
        if (m.versionName.isBlank()) throw UpdateException.BadManifest("no versionName")
        // Either case passes here; the stored hash is lowercased below, so later comparisons see
        // one form.
        if (!m.sha256.matches(HEX64)) throw UpdateException.BadManifest("sha256 is not 64 hex digits")
        // MAX_APK_BYTES is 200 × 1024 × 1024 = 209,715,200 bytes; a size of zero is rejected too.
        if (m.size !in 1..MAX_APK_BYTES) throw UpdateException.BadManifest("size ${m.size}")

        // A relative url resolves against the manifest's own URL, so "app.apk" next to
        // ".../u/manifest.json" becomes ".../u/app.apk"; resolve returns null for an unparseable
        // url.
        val apk = m.url.trim().takeIf { it.isNotEmpty() }
            ?.let { from.resolve(it) }
            ?: throw UpdateException.BadManifest("url '${m.url}'")
        // Only https, or plain http where explicitly allowed.
        if (!apk.isHttps && !(allowHttp && apk.scheme == "http")) {
            throw UpdateException.BadManifest("url is not https")
        }
        return Release(
            versionCode = m.versionCode,
            versionName = m.versionName.trim(),
            apk = apk,
            sha256 = m.sha256.lowercase(),
            size = m.size,
            notes = m.notes?.trim()?.takeIf { it.isNotEmpty() },
        )
    }

    /**
     * What is already on disk decides whether a download is owed at all.
     */
    fun plan(release: Release, installedVersionCode: Long, ready: ReadyUpdate?, badSha256: String?): UpdatePlan =
        when {
            // Checked first, so a ready file or a known bad hash never matters for a release that
            // is not newer.
            !release.isNewerThan(installedVersionCode) -> UpdatePlan.UpToDate
            // Same hash and still the release's size — only installing remains.
            ready != null && ready.release.sha256 == release.sha256
                && ready.file.length() == release.size -> UpdatePlan.Downloaded
            // A release that already failed its checksum is not fetched again.
            release.sha256 == badSha256 -> UpdatePlan.KnownBad
            else -> UpdatePlan.Download
        }

    /** Streams [file], lowercase hex. */
    fun sha256Hex(file: File): String {
        // Every Java platform must provide SHA-256, so getInstance does not throw here.
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(DEFAULT_BUFFER_SIZE * 8)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // Formatter treats a negative Byte as unsigned, so each byte gives exactly two digits, 64
        // in all.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Whether the file's SHA-256 equals [expected], compared in constant time. */
    fun matches(file: File, expected: String): Boolean =
        MessageDigest.isEqual(
            sha256Hex(file).toByteArray(),
            expected.lowercase().toByteArray(),
        )

    /**
     * A 4xx status other than 408 and 429, which are treated as the network's.
     */
    fun isRefusal(code: Int): Boolean = code in 400..499 && code != 408 && code != 429

    private val HEX64 = Regex("^[0-9a-fA-F]{64}$")
}
