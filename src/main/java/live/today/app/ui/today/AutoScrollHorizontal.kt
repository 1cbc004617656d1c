/*
 * Sets the flag only after the suspending scrollTo returns, so a cancelled scroll leaves
 * didAutoScrollH false.
 */
package live.today.app.ui.today

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

/** 가로 스크롤을 targetPx로 옮긴 뒤 가로 자동 스크롤 완료로 표시. */
internal suspend fun autoScrollHorizontal(
    hScroll: ScrollState,
    targetPx: Int,
    didAutoScrollH: MutableState<Boolean>,
) {
    hScroll.scrollTo(targetPx)
    didAutoScrollH.value = true
}
