package live.today.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Default null lets a missing templateId decode as null rather than throw.
 */
@Serializable
data class TemplateDto(
    val templateId: String? = null,
)
