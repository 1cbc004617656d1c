/*
 * Installs a tap detector that turns a tap on the grid into a QuickCreateSlot for the given date
 * at the snapped minute.
 */
package live.today.app.ui.today

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import java.time.LocalDate
import live.today.app.core.TimeGridLayout

/** 그리드 빈 곳 탭 → 탭한 시각으로 생성 슬롯 지정. 15분 스냅. */
internal suspend fun PointerInputScope.tapCreateSlot(
    density: androidx.compose.ui.unit.Density,
    date: LocalDate,
    createSlot: MutableState<QuickCreateSlot?>,
) {
    // The pixel y is converted to dp before snapMinutes, so the snap does not vary with screen
    // density; each tap overwrites any earlier slot.
    detectTapGestures(onTap = { pos ->
        val y = with(density) { pos.y.toDp() }
        val total = TimeGridLayout.snapMinutes(y.value, 15, 0, 1410)
        createSlot.value = QuickCreateSlot(date, total)
    })
}
