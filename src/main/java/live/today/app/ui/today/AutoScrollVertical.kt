/*
 * Sets the flag only after scrollTo completes, so cancellation during the scroll leaves
 * didAutoScrollV false.
 */
package live.today.app.ui.today

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

/** 세로 스크롤을 topPx로 옮긴 뒤 세로 자동 스크롤 완료로 표시. */
internal suspend fun autoScrollVertical(
    vScroll: ScrollState,
    topPx: Int,
    didAutoScrollV: MutableState<Boolean>,
) {
    vScroll.scrollTo(topPx)
    didAutoScrollV.value = true
}
