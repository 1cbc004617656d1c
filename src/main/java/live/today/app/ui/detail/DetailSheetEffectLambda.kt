/*
 * Wraps the detail sheet's disposable-effect body as a function object holding the task array, the
 * callbacks and three mutable states. Each invoke forwards them with the DisposableEffectScope to
 * detailSheetEffect and returns its result unchanged.
 */
package live.today.app.ui.detail

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import live.today.app.data.Task

/** Disposable effect of the detail sheet, bound to its tasks, callbacks and states. */
class DetailSheetEffectLambda(
    private val tasks: Array<Task>,
    private val callbacks: DetailCallbacks,
    private val stateA: MutableState<out Any?>,
    private val stateB: MutableState<out Any?>,
    private val stateC: MutableState<out Any?>,
) : (DisposableEffectScope) -> Any? {
    override fun invoke(disposableEffectScope: DisposableEffectScope): Any? {
        return detailSheetEffect(
            tasks,
            callbacks,
            stateA,
            stateB,
            stateC,
            disposableEffectScope
        )
    }
}
