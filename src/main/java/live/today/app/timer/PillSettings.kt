/*
 * Opens the system screen where the user can let this app's notifications be promoted, trying
 * candidates in order. intents() lists two promotion screens and then the app's notification
 * settings. open() starts the first one the device accepts.
 */
package live.today.app.timer

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

object PillSettings {
    /** Whether the promoted-notification settings exist (API 36+). */
    fun available(): Boolean = Build.VERSION.SDK_INT >= 36

    // Settings intent actions, written out as strings.
    const val ACTION_PROMOTION_SETTINGS = "android.settings.APP_NOTIFICATION_PROMOTION_SETTINGS"
    const val ACTION_MANAGE_PROMOTED = "android.settings.MANAGE_APP_PROMOTED_NOTIFICATIONS"
    const val EXTRA_FRAGMENT_ARGS_KEY = ":settings:fragment_args_key"

    /** ColorOS settings key of the "show as Live Alert" switch. */
    const val OPLUS_SWITCH_KEY = "shown_as_live_alert_enable_key"

    private val OPLUS_MAKERS = setOf("oppo", "oneplus", "realme")

    /** The purpose-built promotion screens first, the app's notification
     *  settings page last. */
    fun intents(packageName: String, manufacturer: String): List<Intent> {
        // Each promotion intent carries the package both as an extra and as a package: data URI.
        fun forApp(action: String): Intent =
            Intent(action)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                .setData(Uri.parse("package:$packageName"))

        val notification = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        // Lowercasing makes the maker check case-insensitive. For the listed makers, the settings
        // page is asked to highlight the switch key.
        if (manufacturer.lowercase() in OPLUS_MAKERS) {
            notification.putExtra(EXTRA_FRAGMENT_ARGS_KEY, OPLUS_SWITCH_KEY)
        }
        return listOf(
            forApp(ACTION_PROMOTION_SETTINGS),
            forApp(ACTION_MANAGE_PROMOTED),
            notification,
        )
    }

    /** Opens the first of [intents] that can be started. Returns false
     *  if none of them can. */
    fun open(context: Context, manufacturer: String = Build.MANUFACTURER): Boolean {
        val packageName = context.packageName
        for (intent in intents(packageName, manufacturer)) {
            // A missing handler and a SecurityException both fall through to the next candidate,
            // and true is returned on the first start that does not throw.
            try {
                // NEW_TASK lets this start from a non-Activity context. addFlags changes the
                // intent built by intents() in place.
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return true
            } catch (_: ActivityNotFoundException) {
                // Not handled on this device; try the next one.
            } catch (_: SecurityException) {
            }
        }
        return false
    }
}
