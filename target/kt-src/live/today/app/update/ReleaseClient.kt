package live.today.app.update

import java.io.File
import java.io.IOException

import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Network for updates — [fetch] the manifest, [download] the APK, re-verify its [Releases.sha256Hex] on
 * arrival. Streams with a hard byte cap (the manifest's size, itself bounded by [Releases.MAX_APK_BYTES]);
 * SHA-256 is streamed too, so nothing on this path needs the whole file in memory.
 *
 * A refusal (a 4xx other than 408/429) and every invalid manifest or download arrives as
 * [UpdateException]. Anything else from OkHttp is the network.
 */
internal class ReleaseClient(
    private val client: OkHttpClient,
    private val allowHttp: Boolean = false,
) {
    /** A refusing status becomes [UpdateException.Refused]; any other failing status is an [IOException]. */
    private fun httpError(code: Int, url: HttpUrl): Exception =
        if (Releases.isRefusal(code)) UpdateException.Refused(code, "HTTP $code for $url")
        else IOException("HTTP $code for $url")

    /**
     * Bodies over 64 KiB or failing the checks in Releases.parse become BadManifest; a refusing
     * status becomes Refused.
     */
    fun fetch(manifest: HttpUrl): Release {
        // Bypass caches so the check sees the current manifest.
        val req = Request.Builder().url(manifest).header("Cache-Control", "no-cache").build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw httpError(resp.code, manifest)
            val body = resp.body ?: throw IOException("empty reply")
            val source = body.source()
            // Refuse to buffer a manifest larger than 64 KiB.
            if (source.request(64L * 1024 + 1)) {
                throw UpdateException.BadManifest("manifest too large")
            }
            // request() returning false means the body ended before 64 KiB + 1 bytes, so the
            // buffer already holds all of it.
            return Releases.parse(source.buffer.readUtf8(), manifest, allowHttp)
        }
    }

    /** Downloads [release] into [dir], returning the file only after its SHA-256 matches. */
    fun download(release: Release, dir: File): File {
        dir.mkdirs()
        // Bytes land in the .part file, so an unverified download never sits under the final name;
        // versionCode keeps one name per release.
        val part = File(dir, "tooo-${release.versionCode}.apk.part")
        val dest = File(dir, "tooo-${release.versionCode}.apk")
        // After a successful rename the .part no longer exists, so the delete in finally only
        // clears failed or rejected transfers.
        try {
            val req = Request.Builder().url(release.apk).build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw httpError(resp.code, release.apk)
                val body = resp.body ?: throw IOException("empty reply")
                val expected = body.contentLength()
                // contentLength is -1 when the server sends no length; then only the running count
                // below enforces the size.
                if (expected >= 0 && expected != release.size) {
                    throw UpdateException.BadDownload(release.sha256,
                        "server sends $expected bytes, manifest says ${release.size}")
                }
                var written = 0L
                body.byteStream().use { input ->
                    part.outputStream().use { out ->
                        val buf = ByteArray(DEFAULT_BUFFER_SIZE * 8)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            written += n
                            // Checked before writing, so the .part file never grows beyond
                            // release.size bytes.
                            if (written > release.size) throw UpdateException.BadDownload(
                                release.sha256, "more than ${release.size} bytes"
                            )
                            out.write(buf, 0, n)
                        }
                    }
                }
                // A short body means the transfer was cut off.
                if (written < release.size) throw IOException("cut off after $written of ${release.size} bytes")
            }
            // The hash is checked on the complete file before the rename, so dest only ever
            // appears after a match.
            if (!Releases.matches(part, release.sha256)) {
                throw UpdateException.BadDownload(release.sha256, "SHA-256 does not match")
            }
            // renameTo may not replace an existing file on every platform, so any earlier copy is
            // removed first.
            dest.delete()
            if (!part.renameTo(dest)) throw IOException("could not rename ${part.name}")
            return dest
        } finally {
            part.delete()  // never leave a .part behind
        }
    }
}
