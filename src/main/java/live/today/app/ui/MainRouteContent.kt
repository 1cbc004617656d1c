/*
 * A composable that takes the repo and server from a remote session and the current theme, palette
 * and canvas choices, then draws the main route with them.
 */
package live.today.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import live.today.app.AppContainer
import live.today.app.Session
import live.today.app.data.local.CanvasChoice
import live.today.app.data.local.PaletteChoice
import live.today.app.data.local.ThemeChoice

@Suppress("MemberVisibilityCanBePrivate", "unused")
@Composable
fun MainRouteContent(
    container: AppContainer,
    session: Session,
    themeDelegate: State<ThemeChoice>,
    paletteDelegate: State<PaletteChoice>,
    canvasDelegate: State<CanvasChoice>,
) {
    // Both casts throw ClassCastException unless the session is Session.Remote. Reading each
    // State's value here makes this composable recompose when that choice changes.
    MainRoute(
        container,
        (session as Session.Remote).repo,
        (session as Session.Remote).server,
        themeDelegate.value,
        paletteDelegate.value,
        canvasDelegate.value,
    )
}
