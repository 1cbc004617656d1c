package live.today.app.prompts

import android.content.Context
import android.content.SharedPreferences

/**
 * The ids of prompts the user has already acted on, kept in SharedPreferences on the application
 * context. Only the most recent [MAX] ids are kept; older ones drop off the end.
 */
object PromptSeen {
    private const val MAX = 60

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("today.prompts.seen", Context.MODE_PRIVATE)

    private fun ids(context: Context): List<String> =
        prefs(context).getString("ids", null)?.split('\n')?.filter { it.isNotEmpty() } ?: emptyList()

    /**
     * Synchronized on the object so mark's read-modify-write cannot interleave with itself or with
     * reads.
     */
    @Synchronized
    fun has(context: Context, id: String): Boolean = id in ids(context)

    /** Mark [id] as acted on; re-marking moves it to the most-recent end. */
    @Synchronized
    fun mark(context: Context, id: String) {
        // Removing id before appending keeps the list free of duplicates. With 60 ids held, a new
        // id drops the oldest one.
        val next = (ids(context) - id + id).takeLast(MAX)
        prefs(context).edit().putString("ids", next.joinToString("\n")).apply()
    }
}
