package live.today.app.prompts

import android.content.Context
import android.content.SharedPreferences

/** Shared-prefs memory. */
class PrefsPresenceMemory(context: Context) : PresenceMemory {
    private val prefs = context.getSharedPreferences("today.presence", Context.MODE_PRIVATE)
    /**
     * A missing key reads as false, so a fresh install never reports an end without a start.
     */
    override var active: Boolean
        get() = prefs.getBoolean("active", false)
        set(v) { prefs.edit().putBoolean("active", v).apply() }
}
