package live.today.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Default null lets JSON without a contacts key decode instead of failing.
 */
@Serializable
data class SettingsContactsDto(
    val contacts: ContactsDto? = null,
)
