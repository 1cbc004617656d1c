package live.today.app.ui

import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import live.today.app.AppContainer
import live.today.app.Session
import live.today.app.data.local.ThemeChoice
import live.today.app.ui.theme.TodayMotion
import live.today.app.ui.theme.TodayTheme
import live.today.app.ui.theme.Today

@Composable
fun isDark(theme: ThemeChoice): Boolean = when (theme) {
  ThemeChoice.SYSTEM -> isSystemInDarkTheme()
  ThemeChoice.LIGHT -> false
  ThemeChoice.DARK -> true
}

/** Reduced motion means the system animator duration scale is off; it is re-read on every resume. */
@Composable
private fun rememberReducedMotion(): Boolean {
  val resolver = LocalContext.current.contentResolver
  // A missing setting falls back to 1f, so only an explicit zero scale counts as reduced.
  fun read() = Settings.Global.getFloat(resolver, "animator_duration_scale", 1f) == 0f
  var reduced by remember { mutableStateOf(read()) }
  // The setting can change in system settings while the app is in the background, so it is read
  // again on resume.
  LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { reduced = read() }
  return reduced
}

@Composable
fun TodayRoot(container: AppContainer) {
  val themeChoice by container.theme.collectAsStateWithLifecycle()
  val paletteChoice by container.palette.collectAsStateWithLifecycle()
  val canvasChoice by container.canvas.collectAsStateWithLifecycle()
  val reducedMotion = rememberReducedMotion()
  TodayTheme(
    darkTheme = isDark(themeChoice),
    motion = TodayMotion(allowed = !reducedMotion, clock = container.clock, continuous = true),
    palette = paletteChoice,
    canvas = canvasChoice,
  ) {
    val session by container.session.collectAsStateWithLifecycle()
    when (val current = session) {
      // Only the background is drawn while the session loads.
      Session.Loading -> Box(Modifier.fillMaxSize().background(Today.colors.bg))
      // Signed-out has no repo, so the session object itself keys the store.
      Session.SignedOut -> SessionScope(current) {
        SignedOutRoute(
          remote = container.isRemote,
          client = container.client,
          appleHelper = container.appleHelper,
          snackbar = container.snackbar,
        )
      }
      is Session.Remote -> SessionScope(current.repo) {
        RemoteRoute(s = current, theme = themeChoice, palette = paletteChoice, canvas = canvasChoice, container = container)
      }
      is Session.Demo -> SessionScope(current.repo) {
        DemoRoute(s = current, theme = themeChoice, palette = paletteChoice, canvas = canvasChoice, container = container)
      }
    }
  }
}

/** Scopes the ViewModels created under [content] to a ViewModelStore keyed on the repo, so each
 *  session gets fresh ViewModels instead of ones built up for a different repository. */
@Composable
private fun SessionScope(repo: Any, content: @Composable () -> Unit) {
  // The holder is created against the enclosing owner, before the override below, so it outlives
  // every session and can hand back the store for each repo key.
  val holder: SessionStores = viewModel()
  val store = holder.storeFor(repo)
  // Keyed on the store, so switching repos swaps in a new owner and the ViewModels under it.
  val owner = androidx.compose.runtime.remember(store) {
    object : ViewModelStoreOwner {
      override val viewModelStore: ViewModelStore = store
    }
  }
  CompositionLocalProvider(LocalViewModelStoreOwner provides owner, content = content)
}
