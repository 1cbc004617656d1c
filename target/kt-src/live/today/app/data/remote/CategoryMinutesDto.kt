package live.today.app.data.remote

import kotlinx.serialization.Serializable

/** One category and its minutes. */
@Serializable
data class CategoryMinutesDto(
    val category: String,
    val minutes: Int = 0,
)
