/*
 * When the effect is disposed, removes this live item's entry, keyed by liveKey(live), from the
 * shared TitleRects.
 */
package live.today.app.ui.today

import androidx.compose.runtime.DisposableEffectResult
import live.today.app.data.Live

class BackgroundRowsTitleDisposable(
    private val titles: TitleRects,
    private val live: Live,
): DisposableEffectResult {
    override fun dispose() {
        titles.forget(liveKey(live))
    }
}
