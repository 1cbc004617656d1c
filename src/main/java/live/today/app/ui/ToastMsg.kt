package live.today.app.ui

/**
 * 잠깐 띄우는 알림 문구. 문구는 문자열 리소스 id와 인수로 들고,
 * undo가 있으면 되돌리기 동작으로 쓴다.
 */
data class ToastMsg(
    val text: Int,
    val args: List<Any> = emptyList(),
    val undo: (() -> Unit)? = null,
    val id: Long = System.nanoTime(),
)
