package live.today.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode without failing.
 */
@Serializable
data class FarmBlockDto(
    val slot: Int? = null,
    val kind: String = "",
    val taskId: String? = null,
    val title: String? = null
)
