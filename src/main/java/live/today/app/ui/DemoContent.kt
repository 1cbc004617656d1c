/*
 * Renders MainRoute for a demo session with its repository, no server, and the current theme.
 */
package live.today.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import live.today.app.AppContainer
import live.today.app.Session
import live.today.app.data.local.ThemeChoice

private class DemoContent(
    private val container: AppContainer,
    private val session: Session,
    private val theme: State<ThemeChoice>,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() = MainRoute(
        container,
        (session as Session.Demo).repo,
        null,
        theme.value,
    )
}
