package live.today.app.data.remote

import kotlinx.serialization.Serializable

/**
 * An absent "authed" key decodes as false; signup fields stay null.
 */
@Serializable
data class MeDto(
    val authed: Boolean = false,
    val signup: Boolean? = null,
    val signupMode: String? = null,
)
