/*
 * Packages the task array, the detail callbacks and three mutable states into a function object.
 * When it runs in a DisposableEffect scope, it passes them unchanged, with the scope, to
 * detailSheetDisposableEffect.
 */
package live.today.app.ui.detail

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import live.today.app.data.Task

class DetailSheetExternalSyntheticLambda8(
    val tasks: Array<Task>,
    val callbacks: DetailCallbacks,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
) : (DisposableEffectScope) -> Any? {
    override fun invoke(scope: DisposableEffectScope): Any? =
        detailSheetDisposableEffect(tasks, callbacks, firstState, secondState, thirdState, scope)
}
