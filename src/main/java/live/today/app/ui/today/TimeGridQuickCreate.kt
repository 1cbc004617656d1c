/*
 * Submits a quick-create request for a grid slot and clears the pending slot only after the
 * suspending callback returns a non-null result, so a failed create keeps the slot open.
 */
package live.today.app.ui.today

import androidx.compose.runtime.MutableState

import java.time.LocalDate

import live.today.app.core.TimeGridLayout

/** 快速创建确认：标题 + 可选开始时间与时长，须 await 完成后才关闭。 */
internal suspend fun quickCreateSlot(
    durationMin: Int,
    slot: QuickCreateSlot,
    onQuickCreateAt: suspend (String, LocalDate, String?, Int) -> String?,
    title: String,
    createSlot: MutableState<QuickCreateSlot?>,
) {
    val startTime =
        if (durationMin <= 0) null
        else TimeGridLayout.fmtHm(slot.startMin)
    // A non-positive duration sends no start time but still passes 30 minutes as the length.
    val created = onQuickCreateAt(title.trim(), slot.day, startTime, if (durationMin <= 0) 30 else durationMin)
    if (created != null) {
        createSlot.value = null
    }
}
