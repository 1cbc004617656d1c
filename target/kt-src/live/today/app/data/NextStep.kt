package live.today.app.data

/**
 * The leaf step a run would continue onto: [leafId] under the root [rootId],
 * step [stepNo] of [stepCount], with [crumb] as the titles leading to it.
 */
data class NextStep(
    val rootId: String,
    val leafId: String,
    val title: String,
    val crumb: List<String>,
    val stepNo: Int,
    val stepCount: Int,
)
