/*
 * A function object that passes the credentials it receives to the app container's signIn.
 */
package live.today.app.ui

import live.today.app.AppContainer
import live.today.app.data.Credentials

@Suppress("MemberVisibilityCanBePrivate", "unused")
internal class SignInRef(private val container: AppContainer) : (Credentials) -> Unit {
    override fun invoke(creds: Credentials) = container.signIn(creds)
}
