/*
 * Exposes EntryRoute for a container as a parameterless composable function object.
 */
package live.today.app.ui

import androidx.compose.runtime.Composable

import live.today.app.AppContainer

private class EntryContent(private val container: AppContainer) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() = EntryRoute(container)
}
