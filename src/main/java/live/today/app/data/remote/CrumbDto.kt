package live.today.app.data.remote

import kotlinx.serialization.Serializable

/** One ancestor in a row's breadcrumb. */
@Serializable
data class CrumbDto(
    val title: String = "",
)
