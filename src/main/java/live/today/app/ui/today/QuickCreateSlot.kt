package live.today.app.ui.today

import java.time.LocalDate

/** 목표 계획의 인라인 입력이 열린 위치 — 날짜(열), 시작분. */
internal data class QuickCreateSlot(val day: LocalDate, val startMin: Int)
