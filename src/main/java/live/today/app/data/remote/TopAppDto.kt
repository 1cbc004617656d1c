package live.today.app.data.remote

import kotlinx.serialization.Serializable

/** One app seen during a coverage gap, with its minutes of use. */
@Serializable
data class TopAppDto(
    val app: String = "",
    val minutes: Int = 0,
)
