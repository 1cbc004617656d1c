/*
 * Adapts AppContainer's signIn to a (Credentials) -> Unit callback; each invocation forwards the
 * credentials unchanged.
 */
package live.today.app.ui

import live.today.app.AppContainer
import live.today.app.data.Credentials

internal class EntryRouteSignInAction(private val container: AppContainer) : (Credentials) -> Unit {
    override fun invoke(credentials: Credentials) {
        container.signIn(credentials)
    }
}
