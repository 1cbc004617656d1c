/*
 * A no-argument function object that calls forget on the app container.
 */
package live.today.app.ui

import live.today.app.AppContainer

@Suppress("MemberVisibilityCanBePrivate", "unused")
internal class ForgetRef(private val container: AppContainer) : () -> Unit {
    override fun invoke() = container.forget()
}
