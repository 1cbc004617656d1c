/*
 * Renders the main screen for a demo session by passing its repository and the current theme,
 * palette and canvas choices to MainRoute.
 */
package live.today.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import live.today.app.AppContainer
import live.today.app.Session
import live.today.app.data.local.CanvasChoice
import live.today.app.data.local.PaletteChoice
import live.today.app.data.local.ThemeChoice

/** 演示会话的主界面内容。*/
private class TodayRootContent(
    private val container: AppContainer,
    private val session: Session,
    private val theme: State<ThemeChoice>,
    private val palette: State<PaletteChoice>,
    private val canvas: State<CanvasChoice>,
) {
    @Composable
    operator fun invoke() {
        // The cast requires a Session.Demo and throws ClassCastException for any other session;
        // State values are read during composition so changes recompose.
        MainRoute(
            container,
            (session as Session.Demo).repo,
            null,
            theme.value,
            palette.value,
            canvas.value,
        )
    }
}
