package live.today.app.data

/** Written review answers. */
data class ReviewText(
    val big: String = "",
    val wins: String = "",
    val reflection: String = "",
    val plan: List<String> = listOf("", "", ""),
)
