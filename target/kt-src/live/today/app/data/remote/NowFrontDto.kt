package live.today.app.data.remote

import kotlinx.serialization.Serializable

/**
 * An absent auto field decodes as false, never failing the parse.
 */
@Serializable
data class NowFrontDto(val auto: Boolean = false)
