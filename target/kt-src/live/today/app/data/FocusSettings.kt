package live.today.app.data

/** 集中ブロックと休憩の長さ（秒）。 */
data class FocusSettings(
    val workSeconds: Int = 1500,
    val breakSeconds: Int = 300,
)
