/*
 * Function object that calls forget on the container each time it runs.
 */
package live.today.app.ui

import live.today.app.AppContainer

private class ForgetAction(private val container: AppContainer) : () -> Unit {
    override operator fun invoke() = container.forget()
}
