package live.today.app.ui.today

import live.today.app.data.Live
import live.today.app.data.Task

/** 진행 섹션(LIVE/BREAK) row 액션 — 시작 전엔 ▶ 시작 / 진행 중엔 일시중지+완료*. */
data class LiveCallbacks(
  val onFinish: (Live) -> Unit = {},          // 시간 다 됨 — 삭제 (전체 전용)
  val onComplete: (Live) -> Unit = {},        // 진행/끝 후 실제 완료 (기록)
  val onPause: (Live) -> Unit = {},           // 시작 전 ⏸ — 스택에서 빼고 파킹
  val onResume: (Live) -> Unit = {},          // ''⏸ + 시작 전 ▶ — 가용 블록 pull (로컬=현재블록만 / 전체=1개)
  val onUndo: (Live) -> Unit = {},
  val onFront: (Live) -> Unit = {},            // LIVE 카드 좁힘 시 스택을 최상단으로
  val onOpenFocus: () -> Unit = {},            // 집중 배지 탭 — 타이머/정보/컨트롤러 + 스누즈 팝업
  val onPlan: ((Task) -> Unit)? = null,        // '' 시작 전 ▤ — 계획으로 undo (전체 전용)
  val onMenu: ((Live) -> Unit)? = null,        // '' 시작 전 카드 ⋯ — Focus 설정 + 아카이브 (전체 전용)
  val onDetail: ((Live) -> Unit)? = null,      // 전체 — 지난 날 LIVE row 탭 → 기록 상세로 (섹션 노출도 이 유무로)
  val onCardMenu: ((Live) -> Unit)? = null,    // 전체 — 진행/완료 LIVE 카드 ⋯ (인터럽션 달기, 아카이브) (선택)
  val onBreak: (Live) -> Unit = {},            // 진행/끝 후 휴식 전환 (Focus 세션들 → 휴식 컨트롤러). 비-Focus면 무시.
)
