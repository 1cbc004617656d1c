/*
 * A function object that passes the credentials it receives to the app container's persist.
 */
package live.today.app.ui

import live.today.app.AppContainer
import live.today.app.data.Credentials

@Suppress("MemberVisibilityCanBePrivate", "unused")
internal class PersistRef(private val container: AppContainer) : (Credentials) -> Unit {
    override fun invoke(creds: Credentials) = container.persist(creds)
}
