package live.today.app.data.remote

import kotlinx.serialization.Serializable

/**
 * A missing "items" key decodes to an empty list, never null.
 */
@Serializable
data class ListDto(val items: List<RowDto> = emptyList())
