package live.today.app.data

/** その日の作業と子作業。 */
data class FarmTask(
    val id: String,
    val title: String,
    val category: String?,
    val seconds: Long,
    val firstAt: String,
    val children: List<FarmTask> = emptyList(),
)
