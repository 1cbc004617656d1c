package live.today.app.update

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class UpdateStore(
    context: Context,
    private val installedVersionCode: Long = 509L,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val prefs: SharedPreferences = context.getSharedPreferences("today.update", Context.MODE_PRIVATE)
    val dir: File = File(context.filesDir, "updates")
    internal val lock = Mutex()

    /**
     * load() runs during construction, so prefs and dir must stay declared above this.
     */
    private val readyFlow = MutableStateFlow(load())
    val ready: StateFlow<ReadyUpdate?> = readyFlow.asStateFlow()

    /** sha256 marked bad within [BAD_FOR_MS], or null. */
    val badSha256: String?
        get() {
            val sha = prefs.getString("bad", null) ?: return null
            // A mark older than BAD_FOR_MS counts as none; the stored value stays.
            return if (now() - prefs.getLong("badAt", 0) < BAD_FOR_MS) sha else null
        }

    var checkedAt: Long
        get() = prefs.getLong("checkedAt", 0)
        set(v) { prefs.edit().putLong("checkedAt", v).apply() }

    private fun load(): ReadyUpdate? {
        val code = prefs.getLong("code", 0)
        if (code == 0L) return null
        // A staged build no newer than the installed one is stale, so its record and files go.
        if (code <= installedVersionCode) {
            forget()
            return null
        }
        val apk = prefs.getString("apk", null)?.toHttpUrlOrNull() ?: return null
        val release = Release(
            code,
            prefs.getString("name", null) ?: return null,
            apk,
            prefs.getString("sha", null) ?: return null,
            prefs.getLong("size", 0),
            prefs.getString("notes", null),
        )
        val file = File(dir, "tooo-$code.apk")
        // A size mismatch, like any missing field above, returns null without erasing the record.
        if (file.length() != release.size) return null
        return ReadyUpdate(release, file)
    }

    fun setReady(u: ReadyUpdate) {
        prefs.edit()
            .putLong("code", u.release.versionCode)
            .putString("name", u.release.versionName)
            .putString("apk", u.release.apk.toString())
            .putString("sha", u.release.sha256)
            .putLong("size", u.release.size)
            .putString("notes", u.release.notes)
            .remove("bad").remove("badAt")
            .apply()
        // Keeps only the staged APK; listFiles() is null when the directory doesn't exist.
        dir.listFiles()?.filter { it != u.file }?.forEach { it.delete() }
        readyFlow.value = u
    }

    /** Forget the staged update and delete its files. */
    fun clear() {
        forget()
        readyFlow.value = null
    }

    private fun forget() {
        prefs.edit()
            .remove("code").remove("name").remove("apk").remove("sha")
            .remove("size").remove("notes").apply()
        dir.listFiles()?.forEach { it.delete() }
    }

    /** Record an update's sha256 as bad, stamped with the current time. */
    fun markBad(sha256: String) {
        prefs.edit()
            .putString("bad", sha256)
            .putLong("badAt", now())
            .apply()
    }

    // Per-version notification ledger; forget() leaves it alone.
    fun shouldNotify(versionCode: Long) = prefs.getLong("notified", 0) < versionCode
    /**
     * Overwrites with the given code; shouldNotify then holds only for larger codes.
     */
    fun notified(versionCode: Long) { prefs.edit().putLong("notified", versionCode).apply() }

    companion object {
        /**
         * 6 × 60 × 60 × 1000 = 21,600,000 ms, six hours.
         */
        const val BAD_FOR_MS = 6 * 60 * 60 * 1000L
    }
}
