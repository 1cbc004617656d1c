/*
 * Hosts the Compose UI and passes prompt launch intents into the container's promptLaunch state,
 * both from the intent that started the activity and from later ones delivered to it. The
 * container's theme mode decides the system bar styling. A timer watcher is composed next to the
 * root screen whenever the session gives a repository.
 */
package live.today.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import live.today.app.prompts.PromptLaunch
import live.today.app.ui.TodayRoot
import live.today.app.ui.isDark

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // savedInstanceState is non-null only when the activity is being recreated, so the launch
        // intent is taken on a fresh start and skipped on recreation.
        val container = (application as TodayApplication).container

        // Prompt deep links arrive through the launch intent.
        if (savedInstanceState == null) takeLaunch(container, intent)

        // This first call applies the default bar styles before any content is drawn. The effect
        // below applies them again once the theme is resolved.
        enableEdgeToEdge()
        setContent {
            val mode by container.theme.collectAsStateWithLifecycle()
            val dark = isDark(mode)
            // Bar icon colours follow the resolved theme.
            LaunchedEffect(dark) {
                // The dark style takes one scrim. The light style takes a light and a dark scrim,
                // and both are transparent here.
                val style = if (dark) SystemBarStyle.dark(Color.TRANSPARENT)
                            else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
                enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
            }
            // The timer is only watched while the session has a repository.
            container.session.collectAsStateWithLifecycle().value.repository?.let {
                TimerWatcher(it, container)
            }

            TodayRoot(container)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means that later reads of intent return this one instead of
        // the original launch.
        setIntent(intent)
        val container = (application as TodayApplication).container
        takeLaunch(container, intent)
    }

    private fun takeLaunch(container: AppContainer, intent: Intent?) {
        // Intents that PromptLaunch.from does not turn into a launch return here and leave the
        // current promptLaunch value unchanged.
        val launch = PromptLaunch.from(intent) ?: return
        container.promptLaunch.value = launch
        // Clear the extras so the same launch isn't taken again.
        intent?.replaceExtras(null as Bundle?)
    }
}
