/*
 * Runs the timer side effects for a session's repository. The live entry is watched, and only a
 * change between no entry and some entry starts the work. The one-time notification prompt is
 * tracked by a flag kept in container.prefs, so it is not repeated after the flag is set. If
 * starting the service fails, the failure is swallowed.
 */
package live.today.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import live.today.app.data.TodayRepository
import live.today.app.timer.TimerService

/**
 * Starts the timer service while an entry is live, and asks once for notification permission.
 */
@Composable
internal fun TimerWatcher(repository: TodayRepository, container: AppContainer) {
    val context = LocalContext.current
    val live by repository.live.collectAsStateWithLifecycle()

    // The launcher is registered on every composition. Its result is ignored because the
    // permission is checked again with checkSelfPermission each time the effect runs.
    val requestPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { /* the result is not used */ }

    // Keying on live != null instead of on live restarts the effect only when the entry appears or
    // disappears. Changes within a live entry do not restart it.
    LaunchedEffect(live != null) {
        if (live == null) return@LaunchedEffect

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !container.prefs.askedNotifications &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // The flag is set before the request, so a denied or dismissed prompt is not shown
            // again.
            container.prefs.askedNotifications = true
            requestPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        try {
            TimerService.start(context)
        } catch (_: IllegalStateException) {
            // The service could not be started; carry on without it.
        }
    }
}
