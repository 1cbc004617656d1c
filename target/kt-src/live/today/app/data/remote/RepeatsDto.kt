package live.today.app.data.remote

import kotlinx.serialization.Serializable

/**
 * A payload without items decodes to an empty list instead of failing.
 */
@Serializable
data class RepeatsDto(val items: List<RepeatRuleDto> = emptyList())
