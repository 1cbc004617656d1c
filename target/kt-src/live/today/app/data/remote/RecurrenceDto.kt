package live.today.app.data.remote

import kotlinx.serialization.Serializable

/**
 * A missing freq decodes as "weekly"; a missing byday stays null, not empty.
 */
@Serializable
data class RecurrenceDto(
    val freq: String = "weekly",
    val byday: List<Int>? = null,
)
