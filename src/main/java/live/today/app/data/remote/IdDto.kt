package live.today.app.data.remote

import kotlinx.serialization.Serializable

/** A reply that carries the id of what it created. */
@Serializable
data class IdDto(
    val id: String,
)
