package live.today.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Absent keys decode as an empty code list and a null token.
 */
@Serializable
data class CreateSpaceDto(
    val recoveryCodes: List<String> = emptyList(),
    val token: String? = null,
)
