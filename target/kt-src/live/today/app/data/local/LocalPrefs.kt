package live.today.app.data.local

import android.content.Context
import androidx.core.content.edit

/**
 * Device-local key-value settings: server address, theme, chosen palette, etc.
 */
class LocalPrefs(context: Context) {
    /**
     * Private to this app. Every setter writes through edit {}, which applies asynchronously
     * rather than committing.
     */
    private val prefs = context.getSharedPreferences("today.prefs", Context.MODE_PRIVATE)

    /**
     * Any stored value wins; the default address applies only while the key is absent.
     */
    var serverAddress: String
        get() = prefs.getString("server", null) ?: "https://server.example"
        set(value) = prefs.edit { putString("server", value) }

    /**
     * valueOf throws on an unknown stored name, and runCatching turns that into SYSTEM instead of
     * a crash.
     */
    var theme: ThemeChoice
        get() = runCatching { ThemeChoice.valueOf(prefs.getString("theme", null) ?: "SYSTEM") }
            .getOrDefault(ThemeChoice.SYSTEM)
        set(value) = prefs.edit { putString("theme", value.name) }

    var palette: PaletteChoice
        get() = runCatching { PaletteChoice.valueOf(prefs.getString("palette", null) ?: "GRAPHITE") }
            .getOrDefault(PaletteChoice.GRAPHITE)
        set(value) = prefs.edit { putString("palette", value.name) }

    var canvas: CanvasChoice
        get() = runCatching { CanvasChoice.valueOf(prefs.getString("canvas", null) ?: "GRADIENT") }
            .getOrDefault(CanvasChoice.GRADIENT)
        set(value) = prefs.edit { putString("canvas", value.name) }

    /**
     * Free-form strings: any stored value comes back unchecked, unlike the enum-backed settings.
     */
    var schedMode: String
        get() = prefs.getString("schedMode", "list") ?: "list"
        set(value) = prefs.edit { putString("schedMode", value) }

    var listView: String
        get() = prefs.getString("listView", "day") ?: "day"
        set(value) = prefs.edit { putString("listView", value) }

    var gridView: String
        get() = prefs.getString("gridView", "three") ?: "three"
        set(value) = prefs.edit { putString("gridView", value) }

    /** Preview mode. */
    var demo: Boolean
        get() = prefs.getBoolean("demo", false)
        set(value) = prefs.edit { putBoolean("demo", value) }

    /** Whether the notifications prompt has already been shown. */
    var askedNotifications: Boolean
        get() = prefs.getBoolean("askedNotifications", false)
        set(value) = prefs.edit { putBoolean("askedNotifications", value) }

    /** Whether a usage summary is uploaded. OFF by default. */
    var uploadUsage: Boolean
        get() = prefs.getBoolean("uploadUsage", false)
        set(value) = prefs.edit { putBoolean("uploadUsage", value) }

    /** Time of the last usage upload, or `null` when unset. */
    var lastUsageUpload: Long?
        get() = prefs.getLong("lastUsageUpload", 0L).takeIf { it > 0L }
        set(value) = prefs.edit {
            // Null removes the key. The getter also reads a stored 0 or a negative value back as
            // null.
            if (value == null) remove("lastUsageUpload") else putLong("lastUsageUpload", value)
        }

    /**
     * Time of the last FULL usage upload, or `null` when unset. Kept apart from
     * [lastUsageUpload].
     */
    var lastFullUsageUpload: Long?
        get() = prefs.getLong("lastFullUsageUpload", 0L).takeIf { it > 0L }
        set(value) = prefs.edit {
            if (value == null) remove("lastFullUsageUpload") else putLong("lastFullUsageUpload", value)
        }

    /**
     * Whether the "Done" disclosure is expanded — per-device UI expand state
     * (like [listView]/[gridView]).
     */
    var doneOpen: Boolean
        get() = prefs.getBoolean(DONE_OPEN_KEY, false)
        set(value) = prefs.edit { putBoolean(DONE_OPEN_KEY, value) }

    companion object {
        /**
         * Changing this key makes existing saved states read back as collapsed (false).
         */
        const val DONE_OPEN_KEY = "tooo.done.open"
    }
}
