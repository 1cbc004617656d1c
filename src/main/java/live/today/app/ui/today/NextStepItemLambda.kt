/*
 * Wraps nextStepItem as a (String) -> Any function so that a key can be supplied later.
 */
package live.today.app.ui.today

import androidx.compose.foundation.lazy.LazyListScope
import live.today.app.data.NextStep

class NextStepItemLambda(
    private val next: NextStep,
    private val scope: LazyListScope,
    private val offer: Int?,
    private val cb: TodayCallbacks,
    private val showCard: Boolean,
    private val top: Float,
    private val ui: TodayUi,
) : (String) -> Any {
    override fun invoke(key: String): Any {
        // Every captured field is passed on unchanged; only the key comes from the caller.
        return nextStepItem(next, scope, offer, cb, showCard, top, ui, key)
    }
}
