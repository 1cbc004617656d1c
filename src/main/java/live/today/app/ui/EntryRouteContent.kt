/*
 * A composable that draws the entry route for the given app container.
 */
package live.today.app.ui

import androidx.compose.runtime.Composable
import live.today.app.AppContainer

@Suppress("MemberVisibilityCanBePrivate", "unused")
@Composable
fun EntryRouteContent(container: AppContainer) {
    EntryRoute(container)
}
