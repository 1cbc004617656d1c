package live.today.app.update

import okhttp3.HttpUrl

// One release: its version, where the apk is, the apk's SHA-256 and size,
// and optional notes.
data class Release(
    val versionCode: Long,
    val versionName: String,
    val apk: HttpUrl,
    val sha256: String,
    val size: Long,
    val notes: String?,
) {
    /**
     * Strictly greater: an equal version code, such as 42 against 42, is not newer.
     */
    fun isNewerThan(installedVersionCode: Long) = versionCode > installedVersionCode
}
