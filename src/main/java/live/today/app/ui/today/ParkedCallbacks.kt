package live.today.app.ui.today

import live.today.app.data.Task

/** 파킹됨 섹션 row 액션 — 어느 블록으로 되돌릴지는 onMenu의 Back to…에서 고름. */
data class ParkedCallbacks(
  val onResume: (Task) -> Unit = {},      // ▶ — 1순위 블록/현재블록으로 즉시 픽업
  val onMenu: ((Task) -> Unit)? = null,   // ⋯ — 리스트별로 열기 계획 / 정해진 시간 계획 중 선택해 복귀 (전체 전용)
)
